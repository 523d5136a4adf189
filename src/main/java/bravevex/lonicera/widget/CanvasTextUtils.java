/*
 * Centres text in a rectangle on a Canvas.
 */
package bravevex.lonicera.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CanvasTextUtils {
    /**
     * 在规定范围内居中显示文字
     */
    public static void drawCenteredText(Canvas canvas, Paint paint, String text, int left, int top, int right, int bottom) {
        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        float fontHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;

        canvas.save();
        canvas.translate(left, top);
        // x centres the glyph bounds and subtracts their left bearing; y centres the font height
        // and subtracts ascent to reach the baseline. Example: box 100x40, width 30, left 2,
        // ascent -20, descent 5 gives 33 and 27.5.
        canvas.translate((right - left - textRect.width()) / 2 - textRect.left, (bottom - top - fontHeight) / 2f - paint.getFontMetrics().ascent);
        canvas.drawText(text, 0, 0, paint);
        canvas.restore();
    }
}
