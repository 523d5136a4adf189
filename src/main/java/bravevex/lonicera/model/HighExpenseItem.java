/*
 * A high-expense reminder list entry holding amount, rate, count and period figures, keyed by its
 * numeric id written as a string.
 */
package bravevex.lonicera.model;

public class HighExpenseItem extends ListItem {
    public long id;

    public String name;
    public double amount;
    public long time;
    public double rate;
    public int count;
    public int level;
    public int year;
    public int month;
    public long parentCategoryId;

    @Override
    public String getKey() {
        return String.valueOf(id);
    }

    @Override
    public ReminderType getType() {
        return ReminderType.HIGH_EXPENSE;
    }
}
