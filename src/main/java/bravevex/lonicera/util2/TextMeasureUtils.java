/*
 * Two measurements of text for one Paint: the advance width used for layout, and the height of the
 * glyphs' ink bounds.
 */
package bravevex.lonicera.util2;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 文字尺寸测量
 */
public class TextMeasureUtils {

    /**
     * 文字的绘制宽度
     */
    public static float measureTextWidth(Paint paint, String text) {
        // The advance width includes side bearings, so it can differ from the width of the drawn
        // ink.
        return paint.measureText(text);
    }

    /**
     * 文字的实际高度（字形边界）
     */
    public static int getTextHeight(Paint paint, String text) {
        Rect bounds = new Rect();
        // The bounds fit the actual glyphs, so "ace" is shorter than "Ag"; text must not be null
        // because length() is called on it.
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }
}
