/*
 * Flow layout: children are placed left to right and wrap to a new row when the remaining width
 * cannot hold the next one. onMeasure measures every child and, unless the height is exact, runs
 * computeMeasuredHeight over the same wrap rule to size itself. layoutChildren repeats that rule
 * to place the children, so the two loops must stay in step or children would land below the
 * measured height. Gone children are skipped in both loops. Divider thickness set through the
 * setters takes effect on the next measure and layout pass.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 像输入法联想框那样的一种布局，当子view的宽度超过容器的宽度时，会自动换行。
 */
public class AutoLinefeedLayout extends ViewGroup {

    public AutoLinefeedLayout(Context context) {
        this(context, null);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 描述水平分隔线的粗细
     */
    private int dividerHorizontal = 0;

    /**
     * 描述垂直分隔线的粗细
     */
    private int dividerVertical = 0;

    /**
     * 设置水平分隔线的粗细
     */
    public void setDividerHorizontal(int dividerHorizontal) {
        this.dividerHorizontal = dividerHorizontal;
    }


    /**
     * 设置垂直分隔线的粗细
     */
    public void setDividerVertical(int dividerVertical) {
        this.dividerVertical = dividerVertical;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // measureChild subtracts this view's padding from the parent specs, so each child is
            // measured against the inner width.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        // An exact height spec is passed through untouched. Otherwise the content height replaces
        // it as an exact spec, so the view's height equals its rows even under an AT_MOST bound.
        // The width falls to View's default, which is the spec size for EXACTLY and AT_MOST.
        int height = heightMeasureSpec;
        if (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST) {
           height = computeMeasuredHeight(MeasureSpec.getSize(widthMeasureSpec));
           height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, height);
    }

    /**
     * 根据容器的宽度，计算出容器的实际占用的高度
     */
    private int computeMeasuredHeight(int width) {
        // Example: inner width 100, three children 40 wide and 20 tall, dividers 10 and 5, and no
        // padding. The first child takes 40, leaving 60. The second needs 50, leaving 10. The
        // third needs 50, so the row closes and adds 20 + 5, and the third child starts a new row.
        // The final row adds 20, for a total of 45.
        int maxWidth = width - getPaddingLeft() - getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();

        int leftWidth = maxWidth;
        int childIndex = 0;
        int maxChildHeightInRow = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();

            int childHeight = child.getMeasuredHeight();
            // Only the first child of a row is placed without a leading divider.
            int childWidthWithDivider = childIndex == 0 ? childWidth : dividerHorizontal + childWidth;
            if (leftWidth < childWidthWithDivider) {
                height += maxChildHeightInRow + dividerVertical;
                leftWidth = maxWidth;
                childIndex = 0;
                maxChildHeightInRow = 0;
            }

            childWidth = (childIndex == 0 ? childWidth : dividerHorizontal + childWidth);
            leftWidth -= childWidth;
            maxChildHeightInRow = Math.max(childHeight, maxChildHeightInRow);
            childIndex++;
        }

        // The last row is never closed inside the loop, so its height is added here without a
        // trailing divider.
        height += maxChildHeightInRow;
        return height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    /**
     * 排列子view的位置
     */
    private void layoutChildren() {
        int childCount = getChildCount();
        // Uses the measured width, so rows break where computeMeasuredHeight broke them.
        int maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

        int childIndex = 0;
        int childTop = getPaddingTop();
        int childLeft = getPaddingLeft();

        int leftWidth = maxWidth;
        int maxChildHeightInRow = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childWidthWithDivider = childIndex == 0 ? childWidth : dividerHorizontal + childWidth;

            if (leftWidth < childWidthWithDivider) {
                childTop += maxChildHeightInRow + dividerVertical;
                childLeft = getPaddingLeft();
                leftWidth = maxWidth;
                // After wrapping, the child is first in its new row and no longer pays for the
                // divider.
                childWidthWithDivider = childWidth;
                childIndex = 0;
                maxChildHeightInRow = 0;
            }

            layoutChild(child, childLeft, childTop, childWidth, childHeight);
            // childLeft always advances past the divider, so the next child in the row starts
            // after it. leftWidth is charged for the divider only when a non-first child is
            // placed.
            childLeft += (childWidth + dividerHorizontal);
            maxChildHeightInRow = Math.max(maxChildHeightInRow, childHeight);
            childIndex++;
            leftWidth -= childWidthWithDivider;
        }
    }

    private void layoutChild(View child, int left, int top, int width, int height) {
       child.layout(left, top, width + left, height + top);
    }
}
