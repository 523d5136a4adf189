/*
 * Offers retain counts of 1, 3, 5, 10 and 20 with localized labels; deleteOldBackups keeps one
 * fewer than the chosen count, for example four for FIVE.
 */
package bravevex.lonicera.backup;

import android.content.Context;

import com.buxiang.jizhang.R;

/**
 * 备份保留个数
 */
public enum RetainCount {

    ONE(1),
    THREE(3),
    FIVE(5),
    TEN(10),
    TWENTY(20);

    public final int count;

    RetainCount(int count) {
        this.count = count;
    }

    public String getLabel(Context context) {
        return context.getString(R.string.com_number_of_ge, this.count);
    }

}
