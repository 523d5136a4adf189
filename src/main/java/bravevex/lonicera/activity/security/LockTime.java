/*
 * Defines the fixed password lock intervals in seconds. It can turn a stored seconds value back
 * into a constant, into milliseconds, or into a localized label. fromSeconds and getDisplayName
 * throw IllegalArgumentException for any value other than the five defined ones.
 */
package bravevex.lonicera.activity.security;

import android.content.Context;

import com.buxiang.jizhang.R;

/**
 * 密码锁定时间
 */
public enum LockTime {
    S3(3),
    S15(15),
    S30(30),
    S60(60),
    S300(300);

    public final int seconds;

    LockTime(int seconds) {
        this.seconds = seconds;
    }

    public static LockTime fromSeconds(int seconds) {
        switch (seconds) {
            case 3:
                return LockTime.S3;
            case 15:
                return LockTime.S15;
            case 30:
                return LockTime.S30;
            case 60:
                return LockTime.S60;
            case 300:
                return LockTime.S300;
        }
        throw new IllegalArgumentException("unknown value:" + seconds);
    }

    public long toMillis() {
        // The long literal widens the product before it can overflow int, so S300 gives 300000
        // milliseconds.
        return seconds * 1000L;
    }

    public String getDisplayName(Context context) {
        switch (seconds) {
            case 3:
            case 15:
            case 30:
                return context.getString(R.string.time_a_few_seconds, seconds);
            case 60:
            case 300:
                // Minute labels receive whole minutes: 60 gives 1 and 300 gives 5.
                return context.getString(R.string.time_a_few_minutes, seconds / 60);
        }
        throw new IllegalArgumentException("unknown value:" + seconds);
    }

}
