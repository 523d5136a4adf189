/*
 * Frame layout that paints a circular shadow behind its children as a bitmap background. Padding
 * reserves the shadow radius plus the absolute offset on each side. The bitmap is rebuilt in
 * onSizeChanged, or in the next onLayout with a positive size after a setter changes the radius or
 * an offset. The pendingUpdate flag links the setters to those two callbacks.
 */
package bravevex.lonicera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 阴影布局
 */
public class ShadowLayout extends FrameLayout {
    /**
     * Blur radius in pixels, 4 by default, so a new layout is padded 4 px on each side before any
     * setter runs.
     */
    private float shadowRadius = 4;
    /**
     * Starts at 0 and is read only when the bitmap is rebuilt, so a new color shows from the next
     * rebuild.
     */
    private int shadowColor;

    private float dx, dy;
    private boolean invalidateOnSizeChanged = true;
    /**
     * Set by the radius and offset setters to ask for a rebuild; whichever of onLayout or
     * onSizeChanged rebuilds first clears it.
     */
    private boolean pendingUpdate = false;

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShadowLayout(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 创建阴影
     */
    private Bitmap createShadowBitmap(int width, int height, float shadowRadius, float dx, float dy, int shadowColor, int col) {
        // ALPHA_8 stores only alpha, so the bitmap keeps the shadow's coverage and not its hue.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(output);

        RectF shadowRect = new RectF(shadowRadius, shadowRadius,
                width - shadowRadius, height - shadowRadius);

        // Either sign shrinks the rect by the absolute offset on both sides, so the circle stays
        // centered and its moved shadow still fits. For 100 x 60 px, radius 4, dy 3 and dx 0, the
        // rect is 4, 7, 96, 53.
        if (dy > 0) {
            shadowRect.top += dy;
            shadowRect.bottom -= dy;
        } else if (dy < 0) {
            shadowRect.top += Math.abs(dy);
            shadowRect.bottom -= Math.abs(dy);
        }

        if (dx > 0) {
            shadowRect.left += dx;
            shadowRect.right -= dx;
        } else if (dx < 0) {
            shadowRect.left += Math.abs(dx);
            shadowRect.right -= Math.abs(dx);
        }

        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(col);
        shadowPaint.setStyle(Paint.Style.FILL);

        // Skipped in edit mode, so the layout preview draws only the fill.
        if (!isInEditMode())
            shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);

        float x =shadowRect.left+shadowRect.width()/2;
        float y =shadowRect.top+shadowRect.height()/2;
        // The radius is half the rect height, not its width; in the example the circle sits at 50,
        // 30 with radius 23.
        canvas.drawCircle(x,y, shadowRect.height()/2,shadowPaint);
        return output;
    }


    private void init() {
        updatePadding();
    }

    @SuppressLint("NewApi")
    private void updateBackground(int w, int h) {
        Bitmap shadow = createShadowBitmap(
                /* width */ w,
                /* height */ h,
                /* shadow radius */ shadowRadius,
                /* dx */ dx,
                /* dy */ dy,
                /* shadow color */ shadowColor,
                /* fill color */ Color.TRANSPARENT
        );
        BitmapDrawable drawable = new BitmapDrawable(getResources(), shadow);

        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN)
            setBackgroundDrawable(drawable);
        else
            setBackground(drawable);
    }

    private void updatePadding() {
        // Left and right share one value, top and bottom another: radius 4, dx 2 and dy -3 give 6
        // px and 7 px.
        int rPadding = (int) (shadowRadius + Math.abs(dx));
        int tBPadding = (int) (shadowRadius + Math.abs(dy));
        setPadding(rPadding, tBPadding, rPadding, tBPadding);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Zero keeps the background bitmap from setting a minimum size during measurement.
        return 0;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // A positive size is needed, because Bitmap.createBitmap rejects a zero width or height.
        if (pendingUpdate && (width > 0) && (height > 0)) {
            pendingUpdate = false;
            updateBackground(width, height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w <= 0) || (h <= 0)) {
            return;
        }

        // With invalidateOnSizeChanged set to false, a resize keeps the old bitmap unless there is
        // none or a setter asked for a rebuild.
        if ((getBackground() == null) || invalidateOnSizeChanged || pendingUpdate) {
            pendingUpdate = false;
            updateBackground(w, h);
        }
    }

    public void setDx(float dx) {
        this.dx = dx;
        pendingUpdate = true;
        // New padding requests a layout pass, and its onLayout does the pending rebuild.
        updatePadding();
    }

    public void setDy(float dy) {
        this.dy = dy;
        pendingUpdate = true;
        updatePadding();
    }

    public void setInvalidateShadowOnSizeChanged(boolean e) {
        this.invalidateOnSizeChanged = e;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
        pendingUpdate = true;
        updatePadding();
    }
}
