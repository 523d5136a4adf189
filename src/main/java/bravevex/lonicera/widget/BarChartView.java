/*
 * Draws a bar chart with horizontal scale lines, scale values and per-bar labels, and lets a tap
 * select a bar. Each onDraw renders into a fresh offscreen bitmap through drawChart. drawChart
 * first derives the scale and bar sizes into fields, then draws scale lines and bars that read
 * those fields through valueToY. Bars are laid out from the right edge leftwards, and drawBars
 * records each bar's horizontal span on its BarItem so that selection callbacks can report its
 * centre. Among the setters, only setBarSet and the float overload of setManualYValue call
 * invalidate. A ValueFormatter must be set before a non-empty bar set is drawn, because formatting
 * runs without a null check.
 */
package bravevex.lonicera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个是柱状图统计图
 */
public class BarChartView extends View implements Animator.AnimatorListener {
    public BarChartView(Context context) {
        this(context, null);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.paint.setAntiAlias(true);
        // The paging touch slop is used as the distance a finger may move before a touch stops
        // counting as a tap.
        this.touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
    }

    /**
     * 计算指定尺寸的文本使用指定的画笔绘制时的高度
     */
    private int measureTextHeight(String label, float fontSize, Paint paint) {
        // Sets the paint's text size as a side effect, so later drawing with the shared paint uses
        // labelFontSize. A null or empty label returns 0 without measuring.
        paint.setTextSize(fontSize);

        Rect rect = new Rect();
        if (TextUtils.isEmpty(label)) {
            return 0;
        }

        paint.getTextBounds(label, 0, label.length(), rect);
        return rect.height();
    }

    /**
     * 画图表
     */
    private void drawChart(Canvas canvas) {
        if (this.barSet == null || this.barSet.isEmpty()) {
            return;
        }

        // Order matters: the scale and bar sizes are written to fields that drawYLines, drawBars
        // and valueToY read.
        computeYScale();
        computeBarWidths();
        drawYLines(canvas);
        drawBars(canvas);
    }

    private void computeBarWidths() {
        if (this.barSet == null || this.barSet.isEmpty()) {
            return;
        }

        //控件剩余的宽度
        float left = getWidth() - getPaddingLeft() - getPaddingRight() - barPaddingLeft - barPaddingRight;

        //barWidth : barGap = 3 : 2
        float currentCount = barSet.size() * 5 - 2;
        // n bars and n - 1 gaps, at 3 and 2 units each, take 5n - 2 units. With 480 px and 4 bars,
        // one unit is 26.67, giving barWidth 80 and barGap 53 (4 * 80 + 3 * 53 = 479). When the
        // minimums win, the bars need more than the width and drawBars stops before the leftmost
        // ones.
        float divider = left / currentCount;
        this.barWidth = (int) Math.max(3 * divider, minBarWidth);
        this.barGap = (int) Math.max(2 * divider, minBarGap);
    }

    /**
     * 画柱子
     */
    private void drawBars(Canvas canvas) {
        // Both bounds include the extra bar padding inside the view padding.
        int startX = getPaddingLeft() + this.barPaddingLeft;
        int endX = getWidth() - getPaddingRight() - this.barPaddingRight;

        this.paint.setTextSize(this.labelFontSize);
        this.paint.setStyle(Paint.Style.FILL);

        int xLabelMaxHeight = getXLabelMaxHeight();

        int currentX = endX;
        //柱子从右往左排
        Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
        // Iterates from the last item so that it sits against the right bound. The loop may break
        // before index 0 when room runs out.
        for (int i = barSet.size() - 1; i >= 0; i--) {
            BarItem item = barSet.getBar(i);

            double yPos = valueToY(item.value);

            // The span is saved for the tap handler's centre calculation and holds the values from
            // the latest draw.
            item.left = currentX - barWidth;
            item.right = currentX;

            // A bar marked selected is highlighted only while barSelected is on. The listener
            // fires here only while selectedBar is null, which after setBarSet means once. Taps
            // set selectedBar themselves, so their selection is not reported twice. With several
            // marked items, the rightmost one is reported.
            if (item.selected && isBarSelected()) {
                //如果当前柱子选中了，就改变其颜色，并回调给调用者
                this.paint.setColor(item.selectedColor);
                if (this.selectedBar == null) {
                    this.selectedBar = item;
                    if (this.onBarSelectedListener != null) {
                        this.onBarSelectedListener.onBarSelected(this.selectedBar, (item.left + item.right) / 2);
                    }
                }
            } else {
                this.paint.setColor(item.color);
            }

            //画柱子
            canvas.drawRect(currentX - barWidth, this.yBaseline, currentX, (float) yPos, this.paint);

            // The bar itself runs from yBaseline to the value's y, upward for positive values and
            // downward for negative ones.
            if (!TextUtils.isEmpty(item.label)) {
                //画标签
                this.paint.setColor(this.labelFontColor);

                //标签位置，标签相对于柱子左右两边空间居中
                int leftBound = currentX - barWidth - barGap / 2;
                int rightBound = currentX + barGap / 2;

                paint.getTextBounds(item.label, 0, item.label.length(), this.textBounds);
                // Centres the text bounds in a slot reaching half a gap past each bar edge, which
                // centres it on the bar. Subtracting textBounds.left removes the glyphs' left
                // bearing.
                int x = leftBound + (rightBound - leftBound - this.textBounds.width()) / 2 - textBounds.left;

                canvas.save();
                canvas.translate(x, 0);
                //标签位置，这个是y坐标值
                float y = item.value >= 0 ? this.yBaseline + xLabelMaxHeight + this.xLabelPosGap : this.yBaseline - fontMetrics.descent - this.xLabelNegGap;
                // For zero and positive values, the label's baseline sits below the axis by the
                // tallest label height plus xLabelPosGap. For negative values, the label is drawn
                // above the axis, its descent plus xLabelNegGap clear of it. Either way the label
                // sits on the side away from the bar.
                canvas.drawText(item.label, 0, y, this.paint);
                canvas.restore();
            }

            // The bar that reaches startX is the last one drawn.
            if (currentX - barWidth - barGap <= startX) {
                //如果总的x位置已经没有空间画下一个柱子，就退出循环
                break;
            }

            //下一个柱子的x位置
            currentX -= barWidth + barGap;
        }
    }

    /**
     * 计算Y轴，X轴上下刻度的信息，包括最大值
     */
    private void computeYScale() {
        if (this.barSet == null || this.barSet.isEmpty()) {
            return;
        }

        // With no positive line count, the scale fields keep their previous values.
        if (this.yLineCount <= 0) {
            return;
        }

        //最小值和最大值还要加上10%的值
        double maxValue = Math.max(this.barSet.maxValue(), this.manualYValue) * 1.1; //设置平台值 来影响Y轴的最大值
        // maxValue() is never below 0 and minValue() never above 0, so the range always includes
        // 0. A manual value above the data maximum raises the top.
        double minValue = Math.min(this.barSet.minValue() * 1.1, 0);

        double valueInEveryPortion = (maxValue - minValue) / this.yLineCount;
        int powerCount = 0;

        // Divides the per-line step down into the range up to 10 while counting powers of ten,
        // rounds it up to 1, 2, 4, 5, 8 or 10, then scales it back. Example with data max 730, no
        // manual value and 8 lines: the range is 803 and the step 100.375. Two divisions give
        // 1.00375, which rounds up to 2, so the unit is 200.
        while (valueInEveryPortion > 10) {
            valueInEveryPortion /= 10;
            powerCount++;
        }

        //这是Y轴刻度值的一个准备工作
        double valueinEveryPortion = 10;
        if (valueInEveryPortion < 1) {
            valueinEveryPortion = 1;
        } else if (valueInEveryPortion < 2) {
            valueinEveryPortion = 2;
        } else if (valueInEveryPortion < 4) {
            valueinEveryPortion = 4;
        } else if (valueInEveryPortion < 5) {
            valueinEveryPortion = 5;
        } else if (valueInEveryPortion < 8) {
            valueinEveryPortion = 8;
        }

        for (int i = 0; i < powerCount; i++) {
            valueinEveryPortion *= 10;
        }


        //准备好Y轴刻度信息，这个当前是一格对应多少个值
        this.yUnitValue = (long) valueinEveryPortion;
        // The cast truncates before multiplying, so the top is the next multiple above the padded
        // maximum: 803 / 200 + 1 = 5.015 gives 1000, and 800 would also give 1000. The bottom goes
        // one step past a negative minimum after truncation toward zero. With -55 and a unit of
        // 20, -3.75 becomes -3, so the bottom is -60.
        this.maxYValue = (long) (maxValue / yUnitValue + 1) * yUnitValue;
        if (minValue >= 0) {
            this.minYValue = 0;
        } else {
            this.minYValue = (long) (minValue / yUnitValue - 1) * yUnitValue;
        }

        int height = getHeight();
        // Without a height, the scale values are updated but yLineInterval and yBaseline keep
        // their old values.
        if (height <= 0) {
            return;
        }

        // Counts the scale lines, including both ends: 0 to 1000 by 200 gives 6.
        int needPortionCount = (int) ((this.maxYValue - this.minYValue) / this.yUnitValue) + 1;//y轴上有多少个刻度
        int usedHeight = getHeight() - getPaddingTop() - getPaddingBottom();//控件高度

        //最大的Y轴的文本的尺寸
        int maxYLabelHeight = measureTextHeight(this.yValueDescriptor.format(this.maxYValue), this.labelFontSize, this.paint);
        usedHeight = usedHeight - maxYLabelHeight - 4/*在顶部预留位置画最大刻度值的文本*/;
        if (this.minYValue >= 0) {
            // When no value is negative, room for the bar labels is also reserved below the axis.
            usedHeight = usedHeight - this.xLabelPosGap - getXLabelMaxHeight();
        }
        this.yLineInterval = (float) usedHeight / (needPortionCount - 1);
        // The lowest line lands at paddingTop + maxYLabelHeight + 4 + usedHeight. A negative
        // minYValue lifts the baseline by that many intervals, which puts valueToY(maxYValue)
        // exactly at paddingTop + maxYLabelHeight + 4.
        this.yBaseline = (getPaddingTop() + usedHeight + maxYLabelHeight + 4) + (int) (this.minYValue / this.yUnitValue) * this.yLineInterval;
    }

    /**
     * 画刻度背景和刻度值文本
     */
    private void drawYLines(Canvas canvas) {
        // Scale lines span the inner width without the bar padding. One line is drawn for each
        // multiple of yUnitValue from minYValue to maxYValue.
        int startX = getPaddingLeft();
        int endX = getWidth() - getPaddingRight();

        this.paint.setTextSize(this.labelFontSize);
        this.paint.setStyle(Paint.Style.FILL);
        for (long value = minYValue; value <= maxYValue; value += this.yUnitValue) {

            int y = (int) valueToY(value);
            // The zero line is drawn as the axis with its own colour and thickness; every other
            // value is drawn as a scale line. A line whose y is 0, the view's top edge, is not
            // drawn, though its value text still is.
            if (value == 0) {
                if (this.showXAxis && y != 0) {
                    //画X轴的刻度参考线
                    this.paint.setStrokeWidth(this.xAxisThickness);
                    this.paint.setColor(this.axisColor);
                    this.paint.setAntiAlias(false);
                    canvas.drawLine(startX, y, endX, y, this.paint);
                    // Antialiasing is restored because the shared paint is used next for text and
                    // bars.
                    this.paint.setAntiAlias(true);
                }
            } else if (this.showYLines && y != 0) {
                //画Y轴的刻度参考线
                this.paint.setStrokeWidth(this.yLineThickness);
                this.paint.setColor(this.yLineColor);
                this.paint.setAntiAlias(false);
                canvas.drawLine(startX, y, endX, y, this.paint);
                this.paint.setAntiAlias(true);
            }

            //画刻度值文本的位置，y刻度线上方一点
            String valueText = this.yValueDescriptor.format(value);
            this.paint.setColor(this.labelFontColor);
            this.paint.setStrokeWidth(0);

            this.paint.getTextBounds(valueText, 0, valueText.length(), textBounds);
            int height = textBounds.height();
            int baseline = y - yLineThickness / 2 - 4;
            int top = baseline - height;
            // Since baseline - top equals height, the middle term is 0 and the translation comes
            // to baseline - textBounds.bottom. This puts the text's lowest ink 4 px plus half the
            // line thickness above the line.
            top = top + (baseline - top - height) / 2 - textBounds.top;
            canvas.save();
            canvas.translate(0, top);
            canvas.drawText(valueText, startX, 0, this.paint);
            canvas.restore();
        }
    }

    /**
     * 计算显示出所有柱子的情况下控件需要的宽度
     */
    private int getDesiredWidth() {
        //左右两边的内边距
        int desiredWidth = getPaddingLeft() + getPaddingRight() + barPaddingRight + barPaddingLeft;
        // Sizes the view so every bar fits at minimum width and gap: 10 bars at 18 px with no gap
        // need 180 px plus all paddings.
        if (this.barSet != null && !this.barSet.isEmpty()) {
            //中间放所有的柱子
            desiredWidth += this.barSet.size() * (this.minBarWidth + this.minBarGap) - this.minBarGap;
        }
        return desiredWidth;
    }

    /**
     * 计算X轴刻度标签的最大文本尺寸，包括柱子数值的文本
     */
    private int getXLabelMaxHeight() {
        int height = 0;
        if (this.barSet == null || this.barSet.isEmpty()) {
            return height;
        }

        for (int i = 0; i < this.barSet.size(); i++) {
            // Takes the tallest of every bar label and every formatted bar value, measured at
            // labelFontSize.
            height = Math.max(measureTextHeight(this.barSet.getBar(i).label, this.labelFontSize, this.paint), height);
            height = Math.max(measureTextHeight(this.yValueDescriptor.format(this.barSet.getBar(i).value), this.labelFontSize, this.paint), height);
        }
        return height;
    }

    /**
     * 把给定的值转换成在View上的y坐标值
     */
    public double valueToY(double value) {
        // Each yUnitValue step is one yLineInterval upward, and the offset is rounded to whole
        // pixels. With a unit of 200 and an interval of 50, the value 730 is 182.5 intervals'
        // worth, rounded to 183 px above yBaseline.
        return this.yBaseline - Math.round(value / this.yUnitValue * this.yLineInterval);
    }

    /**
     * 给定一个x坐标，计算其是第几个柱子
     */
    public int xToBarIndex(float x) {
        // Bars are laid out from the right bound, spaced barWidth + barGap apart, so the index is
        // counted back from there. The result is clamped into range, so barSet must be non-empty.
        int index = this.barSet.size() - 1 - (int) ((getWidth() - getPaddingRight() - this.barPaddingRight - x) / (this.barWidth + this.barGap));
        // A point in the gap left of a bar maps to that bar. With a step of 133, x 100 px left of
        // the right bound gives 100 / 133 = 0, which is the last bar.
        if (index < 0) {
            index = 0;
        } else if (index >= this.barSet.size()) {
            index = this.barSet.size() - 1;
        }
        return index;
    }

    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();

        // Converts the size to pixels with the display metrics, falling back to system resources
        // when there is no context. Nothing is redrawn.
        this.labelFontSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }

    /**
     * 实际绘制时使用的Y轴的最大值
     */
    public double getActualMaxYValue() {
        // Returns the larger of the computed top and the manual value, floored at 0.
        return Math.max(this.maxYValue, this.manualYValue) < 0 ? 0 : Math.max(this.maxYValue, this.manualYValue);
    }

    /**
     * 获取柱子的宽度
     */
    public int getBarWidth() {
        //控件剩余的宽度
        float left = getWidth() - getPaddingLeft() - getPaddingRight() - barPaddingLeft - barPaddingRight;

        //barWidth : barGap = 3 : 2
        float currentCount = this.barSet.size() * 5 - 2;
        // Uses the same split as computeBarWidths, recomputed from the current width without
        // updating barWidth. barSet must be non-null. An empty set with a positive width gives a
        // negative unit, so minBarWidth is returned.
        float divider = left / currentCount;
        return (int) Math.max(3 * divider, minBarWidth);
    }

    /**
     * 获取手动设置的Y轴最大值
     */
    public double getManualYValue() {
        return this.manualYValue;
    }

    /**
     * 获取Y轴的最大刻度值
     */
    public long getMaxYValue() {
        return maxYValue;
    }

    /**
     * 获取两个刻度之间的距离
     */
    public float getYLineInterval() {
        return this.yLineInterval;
    }

    /**
     * 获取刻度单位
     */
    public long getYUnitValue() {
        return yUnitValue;
    }


    /**
     * 数据项的设置，每个柱子相当于一个数据项，必须设置一下。
     * 每个数据项包括标签、值、颜色等
     */
    public static class BarItem {

        public BarItem(String label, double value, int color, int selectedColor) {
            this.label = label;
            this.value = value;
            this.color = color;
            this.selectedColor = selectedColor;
        }

        public BarItem(String label, double value, int color, int selectedColor, Object tag) {
            this.label = label;
            this.value = value;
            this.color = color;
            this.selectedColor = selectedColor;
            this.tag = tag;
        }

        public int color;

        public int selectedColor = -1;

        public String label;

        public double value;

        public boolean selected;

        /**
         * Written by drawBars on each draw; both stay 0 until the bar is first drawn.
         */
        private int left;
        private int right;

        public Object tag;
    }

    /**
     * 柱状图的数据set，实际上是一个BarItem的列表
     */
    public static class BarSet {

        private List<BarItem> bars = new ArrayList<>();

        public BarItem getBar(int position) {
            return this.bars.get(position);
        }

        public void addBar(BarItem item) {
            // Null items are ignored.
            if (item != null) {
                this.bars.add(item);
            }
        }

        public boolean isEmpty() {
            return this.bars.isEmpty();
        }

        public int size() {
            return this.bars.size();
        }

        public double maxValue() {
            // Starting from 0 means an empty or all-negative set reports 0.
            double value = 0;
            for (int i = 0; i < this.bars.size(); i++) {
                value = Math.max(value, bars.get(i).value);
            }
            return value;
        }

        public double minValue() {
            // Starting from 0 means an empty or all-positive set reports 0.
            double value = 0;
            for (int i = 0; i < this.bars.size(); i++) {
                value = Math.min(value, bars.get(i).value);
            }
            return value;
        }
    }

    /**
     * 数值的格式化
     */
    public interface ValueFormatter {
        String format(double value);
    }

    /**
     * 柱子被选中的监听器
     */
    public interface OnBarSelectedListener {
        void onBarSelected(BarItem item, int x);
    }

    public void setLabelFontSize(float fontSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    public void setLabelFontColor(int fontColor) {
        this.labelFontColor = fontColor;
    }

    public void setAxisColor(int lineColor) {
        this.axisColor = lineColor;
    }

    public void setMinBarWidth(int minBarWidth) {
        this.minBarWidth = minBarWidth;
    }

    public void setXLabelPosGap(int yLabelPosGap) {
        this.xLabelPosGap = yLabelPosGap;
    }

    public void setXLabelNegGap(int yLabelNegGap) {
        this.xLabelNegGap = yLabelNegGap;
    }

    public void setBarPaddingLeft(int paddingLeft) {
        this.barPaddingLeft = paddingLeft;
    }

    public void setBarPaddingRight(int paddingRight) {
        this.barPaddingRight = paddingRight;
    }

    public void setMinBarGap(int minBarGap) {
        this.minBarGap = minBarGap;
    }

    public void setShowXAxis(boolean showXAxis) {
        this.showXAxis = showXAxis;
    }

    public void setXAxisThickness(int xAxisThickness) {
        this.xAxisThickness = xAxisThickness;
    }

    public void setShowYLines(boolean drawYLines) {
        this.showYLines = drawYLines;
    }

    public void setYLineThickness(int yLineThickness) {
        this.yLineThickness = yLineThickness;
    }

    public void setYLineColor(int lineColor) {
        this.yLineColor = lineColor;
    }

    public void setYValueDescriptor(ValueFormatter valueDescriptor) {
        this.yValueDescriptor = valueDescriptor;
    }


    public void setBarSelected(boolean selected) {
        this.barSelected = selected;
    }

    public boolean isBarSelected() {
        return this.barSelected;
    }

    public void setOnBarSelectedListener(OnBarSelectedListener l) {
        this.onBarSelectedListener = l;
    }

    public void setYLineCount(int count) {
        this.yLineCount = count;
    }

    /**
     * 设置一个mock 平台值 目的为了设置一个最大y轴value
     * 在调用setBarSet之前set，基于这个值去制定y轴的 单位刻度长短价值
     */
    public void setManualYValue(double manualYValue) {
        this.manualYValue = manualYValue;
    }

    public void setManualYValue(float manualYValue) {
        // Unlike the double overload, this one redraws. The overload is picked by the argument's
        // static type, so a double argument only stores the value.
        this.manualYValue = manualYValue;
        invalidate();
    }

    public void setBarSet(BarSet barSet) {
        this.barSet = barSet;
        // Clearing selectedBar lets the next draw report a bar already marked selected in the new
        // set.
        this.selectedBar = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width asks for getDesiredWidth. The height resolves to 0 unless the parent gives an
        // exact size.
        int width = resolveSize(getDesiredWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(0, heightMeasureSpec));
    }


    //线条相关属性

    /**
     * 是否显示X轴线
     */
    private boolean showXAxis = true;

    /**
     * 是否显示Y轴刻度线
     */
    private boolean showYLines = true;

    /**
     * X轴刻度线的粗细
     */
    private int xAxisThickness;

    /**
     * Y轴刻度线粗细
     */
    private int yLineThickness;

    /**
     * X轴刻度线颜色
     */
    private int axisColor;

    /**
     * Y轴刻度线颜色
     */
    private int yLineColor;

    /**
     * 文本颜色
     */
    private int labelFontColor;


    //尺寸相关属性

    /**
     * 柱子的宽度
     */
    private int barWidth;

    /**
     * 柱子之间的间隔
     */
    private int barGap;

    /**
     * 柱子的最小宽度
     */
    private int minBarWidth = 18;

    /**
     * 柱子之间的最小间隔
     */
    private int minBarGap = 0;

    /**
     * 字体尺寸，标签和刻度值的字号一样
     */
    private float labelFontSize;

    /**
     * Y轴刻度的数量
     */
    private int yLineCount = 8;

    /**
     * X轴标签距离X轴（正数在X轴下方）的距离
     */
    private int xLabelPosGap;

    /**
     * X轴标签距离X轴（负数在X轴上方）的距离
     */
    private int xLabelNegGap;

    //算好的属性

    /**
     * 每个Y值对应的距离，比如yBaseline+yUnitValue对应的实际坐标位置就是yBaseline-yUnitInterval
     */
    private float yLineInterval;

    /**
     * 原点在View上的y坐标值
     */
    private float yBaseline;

    /**
     * Y轴上最大刻度值
     */
    private long maxYValue;

    /**
     * Y轴上最小刻度值
     */
    private long minYValue;

    /**
     * 每个刻度的实际数值
     */
    private long yUnitValue;

    /**
     * 被选中的柱子，和BarItem里的selected对应，这个只存最后触摸过的那个柱子
     */
    private BarItem selectedBar;

    /**
     * 设置的Y轴最大值，用来强制固定真正的Y轴最大值，如果手动值大于实际值，
     * 那么实际最大值就取手动值！！！
     */
    private double manualYValue;

    /**
     * Extra insets inside the view padding, used for bar placement and bar widths; scale lines
     * ignore them.
     */
    private int barPaddingLeft;
    private int barPaddingRight;

    /**
     * Turns on both tap selection and the selected colour.
     */
    private boolean barSelected;

    //数据

    /**
     * Y轴值的描述信息
     */
    private ValueFormatter yValueDescriptor;

    /**
     * 柱状图的数据set
     */
    private BarSet barSet;

    private OnBarSelectedListener onBarSelectedListener;

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // createBitmap rejects a zero width or height, hence the guard above. The whole chart is
        // drawn into a new ARGB_4444 bitmap each frame, copied, then recycled.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        drawChart(new Canvas(bitmap));
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
    }

    private ObjectAnimator animator;

    private boolean animating = false;

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.animating = false;

        if (this.animationEndListener != null) {
            // The end callback runs 50 ms later, and only if animating is still false at that
            // time.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!animating) {
                        animationEndListener.onAnimationEnd2();
                    }
                }
            }, 50);
        }

        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    private AnimationEndListener animationEndListener;

    public interface AnimationEndListener {
        void onAnimationEnd2();
    }

    private Rect textBounds = new Rect();

    /**
     * Stays true from the last ACTION_DOWN until the finger moves beyond touchSlop.
     */
    private boolean clickPending = true;

    private Paint paint = new Paint();
    private float touchDownX;
    private float touchDownY;
    private int touchSlop;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so extra fingers going down or up match no case and are simply
        // consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();

                setPressed(true);
                clickPending = true;
                // Returning true on down keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                double moveDistance = Math.sqrt((moveX - touchDownX) * (moveX - touchDownX) + (moveY - touchDownY) * (moveY - touchDownY));
                // Uses the straight-line distance from the down point. Past the slop, the gesture
                // no longer counts as a tap.
                if (Math.round(moveDistance) > touchSlop) { //移动的距离不能大于最小滑动距离 不然会触发该事件
                    clickPending = false;
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);

                if (clickPending) {
                    // performClick runs for every tap. Bar selection additionally needs
                    // barSelected, a listener and a non-empty set.
                    performClick();

                    if (isBarSelected() && this.onBarSelectedListener != null && this.barSet != null && !this.barSet.isEmpty()) {
                        if (isSoundEffectsEnabled()) {
                            playSoundEffect(SoundEffectConstants.CLICK);
                        }
                        int barIndex = xToBarIndex(event.getX());
                        this.selectedBar = this.barSet.getBar(barIndex);
                        for (int i = 0; i < this.barSet.size(); i++) {
                            // Exactly one bar ends up selected. selectedBar is set before
                            // invalidate so the next draw does not report it again. The reported x
                            // uses left and right from the previous draw.
                            this.barSet.getBar(i).selected = i == barIndex;
                        }

                        this.onBarSelectedListener.onBarSelected(this.selectedBar, (this.selectedBar.right + this.selectedBar.left) / 2);
                        invalidate();
                    }

                }
                break;
        }
        return true;
    }
}
