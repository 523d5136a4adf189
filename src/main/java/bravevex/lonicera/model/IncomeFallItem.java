/*
 * An income-fall reminder list entry for one year and month. Its key is those two numbers joined
 * as text.
 */
package bravevex.lonicera.model;

public class IncomeFallItem extends ListItem {
    public int year;
    public int month;
    public double amount;
    public int sortIndex;
    public double rate;
    public int count;
    public int previousYear;

    /**
     * The numbers are concatenated with no separator, e.g. year 12 and month 3 give "123".
     */
    public String getKey2() {
        return String.valueOf(year) + String.valueOf(month);
    }

    @Override
    public String getKey() {
        return getKey2();
    }

    @Override
    public ReminderType getType() {
        return ReminderType.INCOME_FALL;
    }
}
