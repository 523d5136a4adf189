/*
 * Draws a horizontal dashed line across the padded area, with dashes of dashWidth separated by
 * dashGap along the vertical middle. The stroke is as thick as the content height, so the dashes
 * fill that band. Defaults are a 2 dp dash, a 1 dp gap and a light gray color. Only setDashColor
 * updates the paint at once, and no setter redraws the view.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import bravevex.lonicera.util2.DensityUtils;

/**
 * 虚线视图，这个视图创建之外可以设置宽度、高度，还有虚线的颜色、线间隔，横线的宽度
 */
public class DashLineView extends View {
    private Paint mPaint;
    private int dashGap;
    private int dashWidth;
    private int dashColor;

    public DashLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        dashGap = DensityUtils.dpToPx(getContext(), 1);
        dashWidth = DensityUtils.dpToPx(getContext(), 2);
        dashColor = Color.parseColor("#FFE0E0E0");
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(dashColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke width equals the content height, and y is the middle of the content band.
        mPaint.setStrokeWidth(getHeight() - getPaddingTop() - getPaddingBottom());
        int currentX = getPaddingLeft();
        int maxX = getWidth() - getPaddingRight();
        int y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        // Dashes and gaps alternate until maxX; e.g. content 0..10, dash 4, gap 2: dashes 0-4 and
        // 6-10, then 10 + 2 > 10 ends the loop.
        while (true) {
            if (currentX + dashWidth <= maxX) {
                canvas.drawLine(currentX, y, currentX + dashWidth, y, mPaint);
                currentX = currentX + dashWidth;
            } else {
                // When a full dash would pass maxX but currentX is still short of it, one more
                // dash of dashWidth is drawn from currentX and drawing ends.
                if (currentX < maxX) {
                    canvas.drawLine(currentX, y, currentX + dashWidth, y, mPaint);
                }
                return;
            }
            if (currentX + dashGap > maxX) {
                return;
            } else {
                currentX = currentX + dashGap;
            }
        }
    }

    public void setDashColor(int dashColor) {
        this.dashColor = dashColor;
        mPaint.setColor(dashColor);
    }

    public void setDashGap(int dashGap) {
        this.dashGap = dashGap;
    }

    public void setDashWidth(int dashWidth) {
        this.dashWidth = dashWidth;
    }
}
