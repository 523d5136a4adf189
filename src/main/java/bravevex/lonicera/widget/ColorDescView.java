/*
 * Draws a vertical list of rows, each a filled color block followed by an optional text label, and
 * measures itself to fit them. setColorDescs and the size and gap setters store state that both
 * onMeasure and onDraw read. measureDesc is shared by both paths, so a row is drawn at the same
 * height it was measured at. onDraw stacks rows from the top of the padded area, and each row
 * centers its block and its text vertically within its own height. The setters only store values;
 * none of them asks for a new layout or a redraw.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 颜色描述组件，显示项目前面是带有颜色的小方块，颜色代表这个项目的意义，后面是描述文本；
 * 默认是垂直排列的
 */
public class ColorDescView extends View {
    //颜色描述列表
    private List<ColorDesc> descs;
    //描述文本大小
    private float descSize;
    //描述文本颜色
    private int descColor;
    //描述文本和颜色间隔，横向间隔
    private int descGap;
    //颜色宽度
    private int colorWidth;
    //颜色高度
    private int colorHeight;
    //颜色间隔，就是每一行之间的间隔高度
    private int colorDescGap;

    /**
     * One Paint serves both measuring and drawing, and each use sets the text size or color it
     * needs first, because earlier calls leave their settings on it.
     */
    private Paint paint = new Paint();

    public ColorDescView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorDescView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
    }

    /**
     * 测量颜色描述占据的高度
     */
    private int measureDesc(ColorDesc colorDesc) {
        //测量文本高度
        paint.setTextSize(descSize);
        // Row height is the larger of the text's tight bounds height and colorHeight; e.g. text
        // bounds 30 px tall with a 20 px block gives 30, and null or empty text gives colorHeight.
        Rect rect = new Rect();
        int textHeight = 0;
        if (!TextUtils.isEmpty(colorDesc.desc)) {
            paint.getTextBounds(colorDesc.desc, 0, colorDesc.desc.length(), rect);
            textHeight = rect.height();
        }

        return Math.max(textHeight, colorHeight);
    }

    /**
     * 绘制居中文本
     */
    private void drawCenteredText(Canvas canvas, Paint paint, String text, Rect bounds) {
        // The height comes from font metrics (descent minus a negative ascent), so it covers the
        // full line box of the font and not just the glyphs of this string.
        float textHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;

        // save and restore keep these translations from affecting anything drawn after the text.
        canvas.save();
        canvas.translate(bounds.left, bounds.top);

        // Move to vertical center.
        canvas.translate(0, (bounds.height() - textHeight) / 2 - paint.getFontMetrics().ascent);

        canvas.drawText(text, 0, 0, paint);

        canvas.restore();
    }

    /**
     * 绘制所有描述
     *
     * @param canvas
     * @param bounds 总的绘制区域
     */
    private void drawDescs(Canvas canvas, Rect bounds) {
        // A null or empty list draws nothing.
        if (descs == null || descs.isEmpty()) {
            return;
        }

        int top = bounds.top;
        // The copy keeps the left and right edges of the content area; only top and bottom change
        // per row, and drawDescRow makes its own copies.
        Rect descBounds = new Rect(bounds);
        for (int i = 0; i < descs.size(); i++) {
            ColorDesc desc = descs.get(i);
            int height = measureDesc(desc);

            //绘制描述
            descBounds.top = top;
            descBounds.bottom = descBounds.top + height;
            // The next row starts one gap below this one; e.g. top 10, height 30, gap 8 gives 48.
            // The gap after the last row is never used, matching the n-1 gaps counted in
            // getDesiredHeight.
            top = descBounds.bottom + colorDescGap;
            drawDescRow(canvas, descBounds, desc);
        }
    }

    /**
     * 绘制颜色块
     */
    private void drawColorBlock(Canvas canvas, Rect bounds, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, paint);
    }

    /**
     * 绘制文本
     */
    private void drawDescText(Canvas canvas, Rect bounds, String desc) {
        paint.setColor(descColor);
        paint.setTextSize(descSize);
        drawCenteredText(canvas, paint, desc, bounds);
    }

    /**
     * 绘制一个颜色描述
     *
     * @param canvas         画布
     * @param bounds         绘制区域
     * @param colorDesc      颜色描述内容
     */
    private void drawDescRow(Canvas canvas, Rect bounds, ColorDesc colorDesc) {
        // The block takes colorWidth pixels from the row's left edge.
        Rect rect = new Rect(bounds);
        rect.right = rect.left + colorWidth;
        int top;
        int bottom;
        // Rows are at least colorHeight tall, so offset is not negative when called from
        // drawDescs; an odd leftover pixel goes below the block, e.g. row 25, block 20: offset 5,
        // top 2, bottom 3, block height 20.
        int offset = bounds.height() - colorHeight;
        if (offset % 2 == 0) {
            top = offset / 2;
            bottom = top;
        } else {
            top = offset / 2;
            bottom = top + 1;
        }
        rect.top = bounds.top + top;
        rect.bottom = bounds.bottom - bottom;
        drawColorBlock(canvas, rect, colorDesc.color);

        // The text area starts after the block plus descGap and runs to the row's right edge; rows
        // with null or empty text draw only the block.
        if (!TextUtils.isEmpty(colorDesc.desc)) {
            rect = new Rect(bounds);
            rect.left = rect.left + colorWidth + descGap;
            drawDescText(canvas, rect, colorDesc.desc);
        }
    }

    /**
     * 获取控件所需要的高度
     */
    private int getDesiredHeight() {
        int height = 0;
        // Desired height is vertical padding plus every row height plus one gap between each pair;
        // e.g. three 20 px rows with gap 8 and no padding give 60 + 16 = 76. An empty list gives
        // padding only.
        height += getPaddingTop() + getPaddingBottom();

        if (descs != null && !descs.isEmpty()) {
            for (int i = 0; i < descs.size(); i++) {
                ColorDesc desc = descs.get(i);
                int rectHeight = measureDesc(desc);
                height += rectHeight;
            }

            height += (descs.size() - 1) * (colorDescGap);
        }

        return height;
    }

    /**
     * 获取控件所需要的宽度
     */
    private int getDesiredWidth() {
        int width = 0;
        width += getPaddingLeft() + getPaddingRight();
        // Desired width is horizontal padding plus the widest row.
        width += getMaxColorDescWidth();
        return width;
    }

    //获取颜色+描述的最大宽度
    private int getMaxColorDescWidth() {
        if (descs == null || descs.isEmpty()) {
            return 0;
        }

        int maxWidth = 0;
        int descWidth = 0;
        // Each row's width is colorWidth plus descGap plus descWidth, which is taken from the text
        // bounds when the row has text; the largest width is returned.
        paint.setTextSize(descSize);
        Rect rect = new Rect();
        for (int i = 0; i < descs.size(); i++) {
            ColorDesc desc = descs.get(i);

            if (!TextUtils.isEmpty(desc.desc)) {
                paint.getTextBounds(desc.desc, 0, desc.desc.length(), rect);
                descWidth = rect.width();
            }

            int width = colorWidth + descWidth + descGap;

            maxWidth = Math.max(maxWidth, width);
        }

        return maxWidth;
    }

    /**
     * Converts size in the given TypedValue unit to pixels with the display metrics, e.g. 14 sp at
     * a scaled density of 2.0 gives 28 px. Without a context the system resources supply the
     * metrics.
     */
    public void applyTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }

        descSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rows are laid out only inside the padding.
        Rect bounds = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        drawDescs(canvas, bounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize uses the parent's size for EXACTLY specs, the smaller of desired and parent
        // size for AT_MOST, and the desired size for UNSPECIFIED.
        final int w = resolveSize(getDesiredWidth(), widthMeasureSpec);
        final int h = resolveSize(getDesiredHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    public void setColorDescGap(int colorDescGap) {
        this.colorDescGap = colorDescGap;
    }

    /**
     * 设置颜色描述内容
     *
     * @param descs 颜色描述列表
     */
    public void setColorDescs(List<ColorDesc> descs) {
        // A null list leaves the current rows as they are.
        if (descs == null) {
            return;
        }

        // The first list is copied into a list of this view's own. Later calls clear that list and
        // copy into it, so the caller's lists are never changed.
        if (this.descs == null) {
            this.descs = new ArrayList<>(descs);
        } else {
            this.descs.clear();
            this.descs.addAll(descs);
        }
    }

    public void setColorHeight(int colorHeight) {
        this.colorHeight = colorHeight;
    }

    public void setColorWidth(int colorWidth) {
        this.colorWidth = colorWidth;
    }

    public void setDescColor(int descColor) {
        this.descColor = descColor;
    }

    public void setDescGap(int descGap) {
        this.descGap = descGap;
    }

    /**
     * The value is read as sp and stored in pixels, while the other dimension setters take pixels
     * directly.
     */
    public void setDescSize(float descSize) {
        applyTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
    }

    /**
     * color is a packed ARGB int handed to Paint.setColor; a null or empty desc gives a row with
     * only the block.
     */
    public static class ColorDesc {
        //颜色块的颜色
        public int color;
        //描述文本
        public String desc;
    }
}
