/*
 * Arranges visible children in a grid of equal-width columns, filling each row left to right and
 * starting a new row once the next column no longer fits. onMeasure measures every child at the
 * column width first. For an AT_MOST or UNSPECIFIED height it then sizes itself to computeHeight's
 * total. onLayout repeats the same row-breaking walk in layoutChildren to place the children, so
 * both passes must break rows identically.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 大小相同的view布局控件
 *
 */
public class MonospaceLayout extends ViewGroup {

    public MonospaceLayout(Context context) {
        this(context, null);
    }

    public MonospaceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonospaceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int dividerHorizontal = 0;
    private int dividerVertical = 0;

    private int columnCount = 3;

    /**
     * Returns the height needed for the given total width, padding included, by simulating the row
     * breaks. r is the width left in the current row; the first item of a row costs columnWidth
     * and each later one a divider more. Example: width 300 with no padding, 3 columns and divider
     * 10 give columnWidth 93. Items cost 93, 103 and 103, leaving r at 1, so the fourth item
     * starts a new row. With no visible children only the vertical padding is returned.
     */
    private int computeHeight(int width) {
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        int x = width - paddingX;
        int children = getChildCount();
        int columnWidth = (x - (columnCount - 1) * dividerHorizontal) / columnCount;
        int y = paddingY;
        int r = x;
        // Local count of items in the current row; it shadows the field once columnWidth has been
        // derived from that field.
        int columnCount = 0;
        int rowHeight = 0;
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            // GONE children take no cell, so later children move up into their slot; INVISIBLE
            // ones still occupy one.
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }
            int height = child.getMeasuredHeight();
            int w = columnCount == 0 ? columnWidth : (dividerHorizontal + columnWidth);
            if (r < w) {
                y += rowHeight + dividerVertical;
                rowHeight = 0;
                columnCount = 0;
                r = x;
                w = columnWidth;
            }
            r -= w;
            if (height > rowHeight) {
                rowHeight = height;
            }
            columnCount++;
        }
        // The last row is added here because the loop adds a row's height only when the next row
        // starts.
        y += rowHeight;
        return y;
    }

    /**
     * Each child gets columnWidth and its own measured height and is top-aligned in its row; a row
     * is as tall as its tallest child.
     */
    private void layoutChildren() {
        int children = getChildCount();
        int x = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int columnWidth = (x - (columnCount - 1) * dividerHorizontal) / columnCount;
        int y = getPaddingTop();
        int l = getPaddingLeft();
        int r = x;
        int rowHeight = 0;
        int columnCount = 0;
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }
            int height = child.getMeasuredHeight();
            int w = columnCount == 0 ? columnWidth : (dividerHorizontal + columnWidth);
            if (r < w) {
                l = getPaddingLeft();
                y += rowHeight + dividerVertical;
                r = x;
                w = columnWidth;
                rowHeight = 0;
                columnCount = 0;
            }
            layoutChild(child, l, y, columnWidth, height);
            // The remainder of the integer division in columnWidth stays as empty space at the
            // right end of each row.
            l += columnWidth + dividerHorizontal;
            r -= w;
            if (height > rowHeight) {
                rowHeight = height;
            }
            columnCount++;
        }
    }

    private void layoutChild(View child, int left, int top, int width, int height) {
        int r = left + width;
        int b = top + height;
        child.layout(left, top, r, b);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int count = getChildCount();
        // Children are measured first because computeHeight reads their measured heights. Each is
        // measured at the column width it is laid out at, so wrapping text gets its full height.
        int paddingX = getPaddingLeft() + getPaddingRight();
        int columnWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingX - (columnCount - 1) * dividerHorizontal) / columnCount;
        // Adding paddingX back offsets measureChild subtracting this layout's padding, so each
        // child is offered exactly the column width. Math.max keeps the size non-negative when
        // padding and dividers exceed the width.
        int columnWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, columnWidth) + paddingX, MeasureSpec.getMode(widthMeasureSpec));
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            measureChild(child, columnWidthSpec, heightMeasureSpec);
        }
        // An EXACTLY height is kept as given. Otherwise the computed grid height replaces the spec
        // as EXACTLY, so super.onMeasure adopts it.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            int height = computeHeight(MeasureSpec.getSize(widthMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Setters only store the value; it takes effect on the next measure and layout pass.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setDividerHorizontal(int dividerHorizontal) {
        this.dividerHorizontal = dividerHorizontal;
    }

    public void setDividerVertical(int dividerVertical) {
        this.dividerVertical = dividerVertical;
    }
}
