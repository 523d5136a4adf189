/*
 * Surplus-fall reminder whose type is always SURPLUS_FALL and whose key joins major and minor as
 * decimal text, so major 4 and minor 7 give key "47".
 */
package bravevex.lonicera.model;

/**
 * 结余下降提醒
 *
 */
public class SurplusFallReminder extends Reminder {

    public int major;

    public int minor;

    public int count;

    public double weight;

    public double amount;

    /**
     * 排名
     */
    public int rank;
    public int previousYear;

    @Override
    public String getKey() {
        return makeKey();
    }

    @Override
    public ReminderType getType() {
        return ReminderType.SURPLUS_FALL;
    }

    public String makeKey() {
        return String.valueOf(major) + String.valueOf(minor);
    }

}
