/*
 * Lists the daily bookkeeping reminder hours, plus NONE with hour -1, and maps each to its label.
 */
package bravevex.lonicera.model;

import android.content.Context;

import com.buxiang.jizhang.R;

/**
 * 每日记账提醒时间
 */
public enum ReminderTime {
    H19(19),
    H20(20),
    H21(21),
    H22(22),
    H23(23),
    NONE(-1);

    public final int hour;

    private ReminderTime(int hour) {
        this.hour = hour;
    }

    /**
     * Only the six listed hours are accepted; any other value throws IllegalArgumentException.
     */
    public static ReminderTime fromHour(int hour) {
        switch (hour) {
            case 19: {
                return H19;
            }
            case 20: {
                return H20;
            }
            case 21: {
                return H21;
            }
            case 22: {
                return H22;
            }
            case 23: {
                return H23;
            }
            case -1: {
                return NONE;
            }
            default:
                throw new IllegalArgumentException("unknown value:" + hour);
        }
    }

    public String getLabel(Context context) {
        if (this == NONE) {
            return context.getResources().getString(R.string.setting_option_daily_bookkeeping_reminder_none);
        } else {
            // For example, H21 shows as "21:00".
            return this.hour + ":00";
        }
    }
}
