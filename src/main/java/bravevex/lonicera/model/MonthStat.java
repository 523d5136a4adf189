package bravevex.lonicera.model;

/**
 * Summed amount and number of transactions of one month (month as in Calendar, 0 = January).
 */
public class MonthStat {

    public int year;

    public int month;

    public double amount;

    public int count;
}
