package bravevex.lonicera.model;

/**
 * Totals of one day: the summed amount and number of transactions, with income and expense kept
 * apart where a list groups its rows by day.
 */
public class DailyExpense extends SimpleDate {

    public double amount;

    public int count;

    public String currencyCode;

    public boolean hidden;

    public DailyExpense() {
    }

    public DailyExpense(int year, int month, int day) {
        super(year, month, day);
    }
}
