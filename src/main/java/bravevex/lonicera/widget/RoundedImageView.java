/*
 * Draws an image view clipped to a rounded rectangle that covers the whole view, rebuilding the
 * clip path on each draw from the current size and the stored corner radii.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RoundedImageView extends AppCompatImageView {
    private Path clipPath;
    private RectF bounds;
    /**
     * Eight values, an x and a y radius for each of the four corners, in the order
     * Path.addRoundRect expects; all zero until setRadius, which gives square corners.
     */
    private float[] corners;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clipPath = new Path();
        bounds = new RectF(0, 0, 0, 0);
        corners = new float[8];
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clipPath = new Path();
        bounds = new RectF(0, 0, 0, 0);
        corners = new float[8];
    }

    public RoundedImageView(Context context) {
        super(context);
        clipPath = new Path();
        bounds = new RectF(0, 0, 0, 0);
        corners = new float[8];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Left and top stay 0, so the clip runs from the view's origin to its current size, read
        // fresh on each draw.
        bounds.right = getWidth();
        bounds.bottom = getHeight();
        clipPath.reset();
        clipPath.addRoundRect(bounds, corners, Path.Direction.CW);
        // The clip must be set before super.onDraw, or the image is painted with square corners.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    /**
     * Only stores the radius for all four corners; it is used the next time onDraw runs.
     */
    public void setRadius(float radius) {
        corners[0] = radius;
        corners[1] = radius;
        corners[2] = radius;
        corners[3] = radius;
        corners[4] = radius;
        corners[5] = radius;
        corners[6] = radius;
        corners[7] = radius;
    }
}
