/*
 * Converts dp and sp sizes to whole pixels with the display metrics of the given context, rounding
 * to the nearest pixel; sp also follows the user's font scale.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.util.TypedValue;

/**
 * 屏幕密度换算
 */
public class DensityUtils {

    /**
     * dp 转为像素，四舍五入
     */
    public static int dpToPx(Context context, float dp) {
        // At density 2.0, 1.3dp gives 2.6px, which rounds to 3.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * sp 转为像素，四舍五入
     */
    public static int spToPx(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }
}
