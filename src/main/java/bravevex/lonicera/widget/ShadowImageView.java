/*
 * Gives an image view a circular shadow. On API 21 and later it uses an oval background plus
 * elevation; on older versions it uses an oval shape drawn in software with a radial gradient halo
 * and a paint shadow layer. On the older path the shadow width is added as padding and to the
 * measured size, so the halo has room. Animation start and end go to an optional listener, and
 * background color changes recolor the oval rather than replace it.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;

/**
 * imageview 的圆形阴影
 */
public class ShadowImageView extends AppCompatImageView {

    private Animation.AnimationListener animationListener;
    /**
     * Shadow width in pixels, 3.5 dp rounded down; set here and again with the same value by
     * RadialShadowShape's constructor.
     */
    private int shadowRadius;

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyShadow(context, Color.BLACK, 5.0f);
    }

    public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyShadow(context, Color.BLACK, 5.0f);
    }

    private boolean supportsElevation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Both constructors pass black and 5 dp. At density 2 the doubled 5 dp gives a 20 px diameter
     * for the shape, while the shadow radius is 7 px and the y offset 3 px after truncation.
     */
    public void applyShadow(Context context, int shadowColor, float xDp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        xDp *= 2;
        int shadowOffset = (int) ((xDp * displayMetrics.density));
        int dy = (int) ((1.75f * displayMetrics.density));
        int dx = (int) ((0.0f * displayMetrics.density));
        int sh = (int) ((3.5f * displayMetrics.density));

        shadowRadius = sh;
        Shape shape;
        ShapeDrawable shadowDrawable;

        if (supportsElevation()) {
            shadowDrawable = new ShapeDrawable(new OvalShape());
            // An elevation of 4 dp lets the platform draw the shadow, so this path adds no padding
            // and no extra measured size.
            ViewCompat.setElevation(this, 4 * displayMetrics.density);
        } else {
            shape = new RadialShadowShape(shadowRadius, shadowOffset);
            shadowDrawable = new ShapeDrawable(shape);
            // A paint shadow layer on shapes is drawn only with software rendering on these
            // versions, so the view uses a software layer.
            ViewCompat.setLayerType(this, View.LAYER_TYPE_SOFTWARE, shadowDrawable.getPaint());
            shadowDrawable.getPaint().setShadowLayer(sh, dx, dy, 0x1e000000);
            setPadding(shadowRadius, shadowRadius, shadowRadius, shadowRadius);
        }


        // On both paths this color fills the oval; setBackgroundColor changes it later.
        shadowDrawable.getPaint().setColor(shadowColor);
        setBackgroundDrawable(shadowDrawable);
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationListener != null)
            animationListener.onAnimationEnd(getAnimation());
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (animationListener != null)
            animationListener.onAnimationStart(getAnimation());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the pre-21 path adds 2 * shadowRadius to each dimension, matching the padding on
        // each side; with a 7 px radius, a 100 px image measures 114 px.
        if (!supportsElevation())
            setMeasuredDimension(getMeasuredWidth() + shadowRadius * 2, getMeasuredHeight() + shadowRadius * 2);
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        this.animationListener = listener;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Any other background is left as it is, and the color is ignored.
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(color);
        }
    }

    public void setBackgroundColorRes(int colorId) {
        setBackgroundColor(getContext().getResources().getColor(colorId));
    }

    /**
     * Draws the pre-21 shadow as a gradient halo around a filled circle, both centered in the
     * view.
     */
    private class RadialShadowShape extends OvalShape {
        private RadialGradient gradient;
        private Paint shadowPaint = new Paint();
        private int diameter;

        public RadialShadowShape(int shadowRadius, int diameter) {
            ShadowImageView.this.shadowRadius = shadowRadius;
            this.diameter = diameter;

            // The gradient is centered at half the diameter and fades to transparent over
            // shadowRadius pixels, clamping beyond that.
            gradient = new RadialGradient((this.diameter / 2), (this.diameter / 2), ShadowImageView.this.shadowRadius, new int[]{0x3d000000, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP);
            shadowPaint.setShader(gradient);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            final int w = ShadowImageView.this.getWidth();
            final int h = ShadowImageView.this.getHeight();
            // Integer halves of width and height, so an odd size drops half a pixel.
            final float cx = w / 2;
            final float cy = h / 2;

            // The halo is drawn first and reaches shadowRadius past the circle. The circle itself
            // uses the drawable's paint, so it takes the color and shadow layer set in
            // applyShadow.
            canvas.drawCircle(cx, cy, diameter / 2 + shadowRadius, shadowPaint);
            canvas.drawCircle(cx, cy, diameter / 2, paint);
        }
    }
}
