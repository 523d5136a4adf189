/*
 * Offers fixed backup intervals of 1, 3, 7, 14 and 30 days and formats each as a localized
 * day-count label from a string resource.
 */
package bravevex.lonicera.backup;

import android.content.Context;

import com.buxiang.jizhang.R;

/**
 * 备份间隔天数
 */
public enum IntervalDays {

    ONE(1),

    THREE(3),

    SEVEN(7),

    FOURTEEN(14),

    THIRTY(30);

    public final int days;

    IntervalDays(int days) {
        this.days = days;
    }

    public String getLabel(Context context) {
        return context.getString(R.string.app_day_count, this.days);
    }

}
