/*
 * Lists the automatic dark theme schedules. Each code packs a start hour and an end hour into four
 * digits, and the same number drives lookup, the display label and the check for whether the
 * schedule is active now.
 */
package bravevex.lonicera.model;

import android.content.Context;

import com.buxiang.jizhang.R;

import java.util.Calendar;

/**
 * 夜间主题
 */
public enum DarkThemeSchedule {
    NONE(0),
    H20_06(2006),
    H20_08(2008),
    H22_06(2206),
    H22_08(2208);

    /**
     * The first two digits are the start hour and the last two the end hour; NONE uses 0.
     */
    public final int range;

    private DarkThemeSchedule(int range) {
        this.range = range;
    }

    /**
     * Any code other than the five listed throws IllegalArgumentException.
     */
    public static DarkThemeSchedule fromCode(int code) {
        switch (code) {
            case 0: {
                return NONE;
            }
            case 2006: {
                return H20_06;
            }
            case 2008: {
                return H20_08;
            }
            case 2206: {
                return H22_06;
            }
            case 2208: {
                return H22_08;
            }
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }

    public String getLabel(Context context) {
        if (this == NONE) {
            return context.getResources().getString(R.string.setting_option_dark_theme_auto_none);
        } else {
            String rangeStr = String.valueOf(this.range);
            // For example, 2206 becomes "22:00 ~ 06:00".
            return rangeStr.substring(0, 2) + ":00 ~ " + rangeStr.substring(2) + ":00";
        }
    }

    public boolean isActiveNow() {
        if (this == NONE) {
            return false;
        }

        String rangeStr = String.valueOf(this.range);
        int beginHour = Integer.valueOf(rangeStr.substring(0, 2));
        int endHour = Integer.valueOf(rangeStr.substring(2));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        // The start is later in the day than the end, so this is an overnight window checked with
        // OR. For H20_06, hour 23 gives true, hour 6 gives true because of `<=`, and hour 7 gives
        // false.
        return currentHour >= beginHour || currentHour <= endHour;
    }
}
