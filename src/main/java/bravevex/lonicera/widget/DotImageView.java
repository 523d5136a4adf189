/*
 * Wraps an inflated layout holding an ImageView and a DotView, keeps references to both and
 * forwards image, padding and dot settings to them. The dot starts hidden, and showDot and hideDot
 * switch it between VISIBLE and GONE.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.widget.bottomnav.DotView;

/**
 * 带圆点的ImageView
 */
public class DotImageView extends FrameLayout {

    private ImageView icon;
    private DotView dot;

    public DotImageView(Context context) {
        this(context, null);
    }

    public DotImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaching to this frame adds the inflated children to it, so the lookups below find
        // them. The layout must hold an ImageView with id icon_iv and a DotView with id dot_view,
        // or the casts fail.
        LayoutInflater.from(context).inflate(R.layout.app_dot_image_view, this, true);
        icon = (ImageView) findViewById(R.id.icon_iv);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        dot = (DotView) findViewById(R.id.dot_view);
        // GONE, not INVISIBLE, so the hidden dot takes no layout space.
        dot.setVisibility(View.GONE);
    }

    public void showDot() {
        dot.setVisibility(View.VISIBLE);
    }

    public void setIconPadding(int l, int t, int r, int b) {
        icon.setPadding(l, t, r, b);
    }

    public void hideDot() {
        dot.setVisibility(View.GONE);
    }

    public void setDotColor(int color) {
        dot.setColor(color);
    }

    public void setImageResource(int resid) {
        icon.setImageResource(resid);
    }
}
