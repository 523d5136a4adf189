/*
 * Builds one tab of the bottom bar by inflating an icon, a label, a dot and a badge from a layout,
 * with the dot and badge hidden at first. After every global layout pass it re-pads the dot and
 * the badge so that each circle is centred on the icon's right edge. The dot and the badge exclude
 * each other: showing either one hides the other, and setting badge text also shows the badge. The
 * container assigns the position and reads it back in its shared click handler.
 */
package bravevex.lonicera.widget.bottomnav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

public class BottomNavItemView extends FrameLayout {
    private ImageView icon;
    private TextView label;
    private DotView dotView;
    private BadgeView badgeView;
    /**
     * Stays -1 until the container calls setPosition.
     */
    private int position = -1;

    public BottomNavItemView(Context context) {
        this(context, null);
    }

    public BottomNavItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.app_bottom_navigation_item, this, true);
        this.icon = (ImageView) findViewById(R.id.icon_iv);
        this.label = (TextView) findViewById(R.id.label_tv);
        this.dotView = (DotView) findViewById(R.id.dot_view);
        this.dotView.setVisibility(GONE);
        this.badgeView = (BadgeView) findViewById(R.id.badge_view);
        this.badgeView.setVisibility(GONE);

        // Padding depends on this item's width and on the measured sizes of the icon, dot and
        // badge, so it is recomputed after each layout pass, once those sizes are known.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                layoutDot();
                layoutBadge();
            }
        });
    }

    // Pads the dot so that it sits at the right edge of the icon.
    private void layoutDot() {
        // The left padding puts the circle's centre at this item's centre plus half the icon
        // width. The right padding, based on this item's width, leaves exactly the dot's height as
        // drawing width. Example: item 100, icon 24, dot 8 gives left (100 + 24 - 8) / 2 = 58 and
        // right 100 - 58 - 8 = 34, so the circle is centred at x = 62, which is the icon's right
        // edge.
        int dotHorizontalMargin = (getWidth() + icon.getMeasuredWidth() - dotView.getMeasuredHeight()) / 2;
        int dotAvailablePaddingLeft = dotHorizontalMargin;
        int dotAvailablePaddingRight = getWidth() - dotAvailablePaddingLeft - dotView.getMeasuredHeight();

        // setPadding runs only when a value differs, so layout passes after the first leave the
        // padding as it is.
        if (dotView.getPaddingLeft() != dotAvailablePaddingLeft || dotView.getPaddingRight() != dotAvailablePaddingRight) {
            dotView.setPadding(dotAvailablePaddingLeft, 0, dotAvailablePaddingRight, 0);
        }
    }

    // Pads the badge so that it sits at the right edge of the icon.
    private void layoutBadge() {
        // Same arithmetic as layoutDot, with the badge's measured height as the circle's diameter.
        int badgeHorizontalMargin = (getWidth() + icon.getMeasuredWidth() - badgeView.getMeasuredHeight()) / 2;
        int badgeAvailablePaddingLeft = badgeHorizontalMargin;
        int badgeAvailablePaddingRight = getWidth() - badgeAvailablePaddingLeft - badgeView.getMeasuredHeight();

        if (badgeView.getPaddingLeft() != badgeAvailablePaddingLeft || badgeView.getPaddingRight() != badgeAvailablePaddingRight) {
            badgeView.setPadding(badgeAvailablePaddingLeft, 0, badgeAvailablePaddingRight, 0);
        }
    }

    public void showDot() {
        dotView.setVisibility(VISIBLE);
        hideBadge();
    }

    public void hideDot() {
        dotView.setVisibility(GONE);
    }

    public void hideBadge() {
        badgeView.setVisibility(GONE);
    }

    public void showBadge() {
        badgeView.setVisibility(VISIBLE);
        hideDot();
    }

    public int getPosition() {
        return position;
    }

    public void setBadgeColor(int color) {
        badgeView.setColor(color);
    }

    /**
     * The badge is always made visible, even for empty text; BadgeView then draws only its circle.
     */
    public void setBadgeText(String text) {
        badgeView.setText(text);
        showBadge();
    }

    public void setBadgeTextColor(int color) {
        badgeView.setTextColor(color);
    }

    public void setBadgeTextSize(float sizeInSp) {
        badgeView.setTextSize(sizeInSp);
    }

    public void setDotColor(int color) {
        dotView.setColor(color);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setIconScaleX(float scaleX) {
        icon.setScaleX(scaleX);
    }

    public void setIconScaleY(float scaleY) {
        icon.setScaleY(scaleY);
    }

    public void setIconTintColor(int color) {
        icon.setColorFilter(color);
    }

    public void setItemBackground(int backgroundRes) {
        setBackgroundResource(backgroundRes);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Both the icon and the label take the selected color. There is no reverse call here; the
     * container restores other items through setIconTintColor and setTextColor.
     */
    public void setSelectedColor(int color) {
        this.icon.setColorFilter(color);
        this.label.setTextColor(color);
    }

    public void setText(int resId) {
        this.label.setText(resId);
    }


    public void setText(CharSequence charSequence) {
        this.label.setText(charSequence);
    }

    public void setTextColor(int color) {
        this.label.setTextColor(color);
    }
}
