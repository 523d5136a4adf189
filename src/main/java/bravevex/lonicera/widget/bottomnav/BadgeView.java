/*
 * Draws a filled circle inscribed in the padded area and, when text is set, draws that text in
 * bold centred over it. Each setter stores its value and calls invalidate so onDraw repaints with
 * it. The Paint is created on the first draw and reused, and the bounds Rect is refilled on every
 * draw to hold the padded text area. The text size is kept in pixels, converted from the caller's
 * unit by setTextSizeWithUnit.
 */
package bravevex.lonicera.widget.bottomnav;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import bravevex.lonicera.util2.DensityUtils;

public class BadgeView extends View {

    private Paint paint;
    private String text;
    private int color;
    private int textColor;
    private float textSize;
    private Rect bounds = new Rect();

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Centres the string horizontally by its measured ink bounds, subtracting returnRect.left so
     * side bearing is ignored. It centres vertically by the font's ascent-to-descent height, so
     * the baseline does not depend on which glyphs are drawn. Example: a 20 px tall area with
     * ascent -9 and descent 3 gives textHeight 12 and a baseline (20 - 12) / 2 + 9 = 13 px below
     * the top.
     */
    private void drawCenteredText(Canvas canvas, Paint paint, String text, Rect bounds) {
        Rect returnRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), returnRect);
        float textHeight = (paint.getFontMetrics().descent - paint.getFontMetrics().ascent);


        // save and restore undo both translations, so later drawing on this canvas starts from the
        // original origin.
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.translate((bounds.width() - returnRect.width()) / 2 - returnRect.left, (bounds.height() - textHeight) / 2 - paint.getFontMetrics().ascent);
        canvas.drawText(text, 0, 0, paint);
        canvas.restore();
    }

    public void setTextSizeWithUnit(int unit, float size) {
        Context c = getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }

        // Stored in pixels, so onDraw can pass it straight to Paint.setTextSize; for example, 10
        // sp at a scaled density of 2 gives 20 px.
        textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // The smaller padded side sets the diameter so the circle fits both ways; integer division
        // drops half a pixel on odd sizes.
        int circleRadius = Math.min(availableWidth, availableHeight) / 2;

        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        // Style and color are reset on every draw because the same paint is switched to textColor
        // for the text further down.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(getPaddingLeft() + availableWidth / 2, getPaddingTop() + availableHeight / 2, circleRadius, paint);

        if (!TextUtils.isEmpty(text)) {
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setFakeBoldText(true);
            bounds.left = getPaddingLeft();
            bounds.top = getPaddingTop();
            bounds.right = getWidth() - getPaddingRight();
            bounds.bottom = getHeight() - getPaddingBottom();
            // Only the exact string "1" gets a narrower text area: the right edge moves in by 1
            // plus DensityUtils.dpToPx(1.0f), which moves the centred digit left.
            if ("1".equals(text)) {
                bounds.right -= (1 + DensityUtils.dpToPx(getContext(), 1.0f));
            }
            drawCenteredText(canvas, paint, text, bounds);
        }


    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public void setTextSize(float sizeInSp) {
        setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, sizeInSp);
    }
}
