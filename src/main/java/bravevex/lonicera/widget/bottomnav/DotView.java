/*
 * Draws a filled, anti-aliased circle in the current color, centred in the padded area and as wide
 * as the smaller padded side. setColor stores the color and calls invalidate to repaint. The Paint
 * is set up once on the first draw, and only its color changes on later draws.
 */
package bravevex.lonicera.widget.bottomnav;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotView extends View {

    private Paint paint;
    private int color;

    public DotView(Context context) {
        this(context, null);
    }

    public DotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // Example: a padded area of 12 by 8 gives a radius of 4, centred at the padded midpoint.
        int circleRadius = Math.min(availableWidth, availableHeight) / 2;

        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }

        paint.setColor(color);
        canvas.drawCircle(getPaddingLeft() + availableWidth / 2, getPaddingTop() + availableHeight / 2, circleRadius, paint);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
