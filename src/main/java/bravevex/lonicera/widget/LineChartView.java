/*
 * Draws a line chart of a BarSet: each value is a dot, neighbouring dots are joined by segments,
 * and tick lines with value labels plus optional indicator lines form the background. Each onDraw
 * renders into an offscreen bitmap through drawChart, which computes the Y scale, then slot
 * widths, then the grid, and finally the dots from right to left. The scale fields feed valueToY,
 * and the slot edges written into each Bar feed the selection callback. A tap within touch slop is
 * mapped to a bar by x, made the only selected bar and reported to the BarSelectListener; a
 * ValueFormatter must be set before drawing.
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
import android.graphics.PointF;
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
 * 折线图
 * <p>
 */

@SuppressLint("DrawAllocation")
public class LineChartView extends View implements Animator.AnimatorListener {

    private BarSet barSet;// 数据
    /**
     * drawBars steps over this value between consecutive slots, so it acts as the gap;
     * updateBarLayout sets it to two units, at least minBarGap.
     */
    private int barWidth;// 相邻线点之间的间距
    /**
     * drawBars uses this as the width of each slot, with the dot at its centre; updateBarLayout
     * sets it to three units, at least minBarWidth.
     */
    private int barSpacing;// 每个线点占用的宽度
    private int minBarWidth = 18;// 单个线点的最小宽度(px)
    private int minBarGap = 0;// 相邻线点之间的最小间距
    /**
     * Pixel y of value 0, set by updateYScale and used as the origin by valueToY and by the x
     * labels.
     */
    private float baseline;// 中央 y0 起始点
    private List<IndicatorLine> indicatorLines = new ArrayList<>();//指示线(辅助横线)
    private ValueFormatter valueFormatter;// 格式化
    private ObjectAnimator animator; //动画
    private Rect textBounds = new Rect();// 文本内容矩形对象
    /**
     * Set when a tap picks a bar, or by drawBars on the first selected bar it meets while this is
     * null; setBarSet clears it.
     */
    private Bar selectedBar;//已被选中的Bar
    private boolean barSelected;// 是否支持选中点击
    private BarSelectListener barSelectListener;// 点击处理事件
    private int barPaddingLeft;// 第一个线点左侧的留白

    private Paint paint;


    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        paint.setAntiAlias(true);
        // Paging touch slop in pixels; onTouchEvent stops treating a gesture as a tap once the
        // finger moves farther than this.
        this.touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));

    }

    /**
     * 测量文字高度
     */
    private int measureTextHeight(String text, float fontSize, Paint paint) {
        // Changes the paint's text size as a side effect; null or empty text measures 0.
        paint.setTextSize(fontSize);
        Rect bounds = new Rect();
        if (!TextUtils.isEmpty(text)) {
            paint.getTextBounds(text, 0, text.length(), bounds);
            return bounds.height();
        }
        return 0;
    }

    private boolean showXAxis = true;// 显示X轴
    private boolean showYLines = true;// 显示Y轴下横线

    @Override
    protected void onDraw(Canvas canvas) {
        // Bitmap.createBitmap rejects a zero width or height, so a view without a size draws
        // nothing.
        if (this.getWidth() <= 0 || this.getHeight() <= 0) {
            return;
        }
        // A new 4444 bitmap is created, filled, copied and recycled on every frame.
        Bitmap bmp = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas subCanvas = new Canvas(bmp);
        drawChart(subCanvas);
        canvas.drawBitmap(bmp, 0, 0, null);
        bmp.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width asks for the minimum slot and gap sizes. Height asks for 0, so it is non-zero only
        // under an EXACTLY spec; otherwise onDraw skips drawing.
        int calculatedWidth = getDesiredWidth();
        int measureWidth = resolveSize(calculatedWidth, widthMeasureSpec);
        int measureHeight = resolveSize(0, heightMeasureSpec);
        setMeasuredDimension(measureWidth, measureHeight);
    }

    /**
     * 绘制
     */
    private void drawChart(Canvas canvas) {
        if (this.barSet == null || this.barSet.isEmpty()) {
            return;
        }
        // Order matters: updateYScale sets the unit, interval and baseline that valueToY uses in
        // both drawing steps, and updateBarLayout must size slots and gaps before drawBars places
        // dots.
        updateYScale();
        updateBarLayout();
        drawGridAndIndicators(canvas);
        drawBars(canvas);
    }

    /**
     * 绘制线点
     */
    private void drawBars(Canvas canvas) {
        // Left limit: the loop stops before a slot that would end at or left of this x.
        int xOffset = getPaddingLeft() + this.barPaddingLeft;
        // Layout starts at the right edge, so the last bars in the set are placed first.
        int rightOffset = getWidth() - getPaddingRight() - this.barPaddingRight;


        paint.setTextSize(labelFontSize);
        paint.setStyle(Paint.Style.FILL);
        int xLabelMaxHeight = getXLabelMaxHeight();
        Paint.FontMetrics fontMetrics = null;

        PointF startPointF = null;
        PointF endPointF;
        Bar startBar = null;
        fontMetrics = paint.getFontMetrics();
        //从后往前画点
        for (int i = this.barSet.size() - 1; i >= 0; i--) {
            // Walking from last to first keeps the newest values when space runs out, and the
            // earliest bars are then not drawn.
            Bar bar = this.barSet.get(i);
            double top = valueToY(bar.value);
            // The slot edges are stored on the Bar so that a selection can report the slot centre.
            bar.left = rightOffset - this.barSpacing;
            bar.right = rightOffset;


            //画点
            if (bar.selected && isBarSelected()) {
                paint.setColor(bar.selectedColor);
                // Only the first selected bar found from the right while nothing is cached is
                // reported; later redraws do not report it again until the cache is cleared.
                if (this.selectedBar == null) {
                    this.selectedBar = bar;
                    if (this.barSelectListener != null) {
                        this.barSelectListener.onBarSelected(this.selectedBar, (bar.left + bar.right) / 2);
                    }
                }
            } else {
                paint.setColor(bar.color);
            }
            paint.setStrokeWidth(0);

            paint.setColor(bar.selected && isBarSelected() ? bar.selectedColor : bar.color);
            // The dot sits at the slot centre; with rightOffset 500 and barSpacing 80 it is at x
            // 460.
            endPointF = new PointF(rightOffset - this.barSpacing / 2, (float) top);
            canvas.drawCircle(endPointF.x, endPointF.y, dotRadius, paint);

            //画线
            if (startPointF != null) {
                // The segment joins this dot to the one drawn just before, which lies to its
                // right, and uses that right-hand bar's colour.
                paint.setStrokeWidth(polylineThickness);
                paint.setColor(startBar.color);
                canvas.drawLine(endPointF.x, endPointF.y, startPointF.x, startPointF.y, paint);
            }

            startPointF = endPointF;
            startBar = bar;


            //画文字
            if (!TextUtils.isEmpty(bar.label)) {
                paint.setStrokeWidth(0);
                paint.setColor(this.labelFontColor);

                // The label is centred over a span reaching half a gap beyond each slot edge; top2
                // is the span's right end and bottom its left end.
                int top2 = rightOffset + this.barWidth / 2;
                int bottom = (int) rightOffset - this.barSpacing - this.barWidth / 2;
                String labelText = bar.label;
                paint.getTextBounds(labelText, 0, labelText.length(), this.textBounds);
                // Subtracting textBounds.left removes the glyphs' own left offset, so the measured
                // ink, not the pen position, is centred.
                int textXOffset = (top2 - bottom - this.textBounds.width()) / 2 - this.textBounds.left;
                int textXPosTmp = bottom + textXOffset;


                canvas.save();
                canvas.translate((float) textXPosTmp, 0.0F);

                // Labels of non-negative values go below the baseline by the tallest x label plus
                // xLabelPosGap. Labels of negative values go above it, clear of the font descent
                // by xLabelNegGap.
                if (bar.value >= 0.0D) {
                    canvas.drawText(labelText, 0, labelText.length(), 0.0F, (float) (this.baseline + xLabelMaxHeight + this.xLabelPosGap), this.paint);
                } else {
                    canvas.drawText(labelText, 0, labelText.length(), 0.0F, (float) (this.baseline - fontMetrics.descent - this.xLabelNegGap), this.paint);
                }

                canvas.restore();
            }

            //没有空间绘制下一个点
            if (rightOffset - this.barSpacing - this.barWidth <= xOffset) {
                // Stops when the next slot's right edge, one slot and one gap further left, would
                // be at or left of xOffset.
                break;
            }

            // Moves left one slot plus one gap, the same stride xToBarIndex divides by.
            rightOffset = rightOffset - this.barSpacing - this.barWidth;
        }
    }

    /**
     * 更新布局(线点的宽度、线点的间距)
     */
    private void updateBarLayout() {
        if (this.barSet == null || this.barSet.isEmpty()) return;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight() - barPaddingLeft - barPaddingRight;
        // The content is split into 5n - 2 units: three per slot and two per each of the n - 1
        // gaps. For 480 px and 4 bars that gives 18 units of 26.67 px, slots of 80 and gaps of 53,
        // 479 px in all. If either minimum raises a size, the total can exceed the content width,
        // and drawBars then drops the leftmost bars.
        float barWeight = (float) contentWidth / (float) (this.barSet.size() * 5 - 2);
        this.barSpacing = (int) Math.max(barWeight * 3, minBarWidth);
        this.barWidth = (int) Math.max(barWeight * 2, minBarGap);
    }

    /**
     * 绘制横线
     */
    private void drawGridAndIndicators(Canvas canvas) {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        paint.setTextSize(this.labelFontSize);
        paint.setStyle(Paint.Style.FILL);

        for (long i = this.minYValue; i <= maxYValue; i += this.yUnitValue) {
            // One line and one label per tick from minYValue to maxYValue, stepping by yUnitValue;
            // when updateYScale computes the scale, it sets that step to at least 1.
            int top = (int) valueToY(i);
            // The zero tick is drawn as the X axis with its own colour and thickness, the others
            // as grid lines; a line at pixel row 0 is not drawn.
            if (i != 0) {
                if (this.showYLines && top != 0) {
                    paint.setStrokeWidth(this.yLineThickness);
                    paint.setColor(this.yLineColor);
                    // Antialiasing is switched off for the line and back on for the text that
                    // follows.
                    paint.setAntiAlias(false);
                    canvas.drawLine(left, top, right, top, paint);
                    paint.setAntiAlias(true);
                }
            } else if (this.showXAxis && top != 0) {
                paint.setStrokeWidth(this.xAxisThickness);
                paint.setColor(this.axisColor);
                paint.setAntiAlias(false);
                canvas.drawLine(left, top, right, top, paint);
                paint.setAntiAlias(true);
            }

            // Every tick gets a label, even when its line is hidden.
            String valueText = this.valueFormatter.format(i);

            paint.setColor(this.labelFontColor);

            paint.setStrokeWidth(0);
            paint.getTextBounds(valueText, 0, valueText.length(), this.textBounds);
            // Puts the label just above its line. For a line at y 200 with thickness 2 and bounds
            // top -10, bottom 0: yMaxTextPos is 195, the offset is 10 and the baseline is 195, so
            // the glyphs span 185 to 195.
            int yTextGap = 4;
            int yMaxTextPos = top - this.yLineThickness / 2 - yTextGap;
            int yminTextPos = yMaxTextPos - this.textBounds.height();
            int textYOffset = (yMaxTextPos - yminTextPos - this.textBounds.height()) / 2 - this.textBounds.top;
            int textYPosTmp = yminTextPos + textYOffset;
            canvas.save();
            canvas.translate(0.0F, (float) textYPosTmp);
            canvas.drawText(valueText, 0, valueText.length(), (float) left, 0.0F, this.paint);
            canvas.restore();
        }

        //画指示线
        for (int i = 0; i < this.indicatorLines.size(); i++) {
            IndicatorLine indicatorLine = this.indicatorLines.get(i);
            this.paint.setColor(indicatorLine.color);
            this.paint.setStrokeWidth(indicatorLine.width);
            this.paint.setAntiAlias(indicatorLine.width > 1);
            int indicatorLeft = getPaddingLeft() + indicatorLine.left;
            int indicatorRight = getWidth() - getPaddingRight() - indicatorLine.right;
            int indicatorY = (int) valueToY(indicatorLine.value);

            canvas.drawLine((float) indicatorLeft, (float) indicatorY, (float) indicatorRight, (float) indicatorY, this.paint);
        }

        // Restores antialiasing for the text and dots drawn afterwards.
        this.paint.setAntiAlias(true);
    }

    /**
     * The scale's top is computed from at least this value, even when the data are lower.
     */
    private double manualYValue;

    // 计算Y轴刻度、行间距和基线
    private void updateYScale() {
        // Skipped when there is no data or yLineCount is not positive, which leaves the previous
        // scale in place.
        if (this.barSet != null && !this.barSet.isEmpty() && this.yLineCount > 0) {
            // Both extremes get 10% headroom, and both include 0 because the bar and indicator
            // extremes start from 0, so the range always spans the zero line.
            double maxValue = Math.max(Math.max(this.barSet.maxValue(), this.getIndicatorLineMaxValue()), this.manualYValue);
            maxValue *= 1.1D;
            double minValue = Math.min(Math.min(this.barSet.minValue(), this.getIndicatorLineMinValue()) * 1.1D, 0.0D);
            // Example: yLineCount 8 with data from 0 to 100 gives maxValue 110 and rawInterval
            // 13.75, reduced by one power of ten to 1.375.
            double rawInterval = (maxValue - minValue) / (double) this.yLineCount;
            int digits = 0;

            while (rawInterval > 10.0D) {
                rawInterval /= 10.0D;
                ++digits;
            }

            // The reduced interval is rounded up to 1, 2, 4, 5, 8 or 10 and scaled back up; 1.375
            // becomes 2, then 20. An interval under 1 becomes 1, so yUnitValue is never below 1.
            double nice = 1.0D;
            if (rawInterval < 1.0D) {
                nice = 1.0D;
            } else if (rawInterval < 2.0D) {
                nice = 2.0D;
            } else if (rawInterval < 4.0D) {
                nice = 4.0D;
            } else if (rawInterval < 5.0D) {
                nice = 5.0D;
            } else if (rawInterval < 8.0D) {
                nice = 8.0D;
            } else {
                nice = 10.0D;
            }

            for (int i = 0; i < digits; ++i) {
                nice *= 10.0D;
            }
            this.yUnitValue = (long) nice;

            // One step is added before truncation, so the top tick lies above maxValue: (long)(110
            // / 20 + 1) * 20 = 120.
            this.maxYValue = (long) (maxValue / (double) this.yUnitValue + 1.0D) * this.yUnitValue;
            if (minValue >= 0.0D) {
                this.minYValue = 0L;
            } else {
                // The cast truncates toward zero after one is subtracted: minValue -33 with unit
                // 20 gives (long)(-2.65) = -2, so minYValue is -40.
                this.minYValue = (long) (minValue / (double) this.yUnitValue - 1.0D) * this.yUnitValue;
            }

            int measuredHeight = getHeight();
            // Without a height only the tick values change; the interval and baseline keep their
            // previous values.
            if (measuredHeight <= 0) {
                return;
            }
            // Tick count; the decrement below turns it into an interval count, e.g. 0 to 120 by 20
            // is 7 ticks and 6 intervals.
            int lineTotal = (int) ((this.maxYValue - this.minYValue) / this.yUnitValue) + 1;
            int canvasHeight = measuredHeight - getPaddingTop() - getPaddingBottom();

            int yLableHeight = this.measureTextHeight(this.valueFormatter.format(this.maxYValue), this.labelFontSize, this.paint);
            // Reserves room above the top line for its label, whose height is taken from the
            // formatted maxYValue, plus the 4 px gap used when labels are drawn.
            canvasHeight = canvasHeight - yLableHeight - 4;
            if (this.minYValue >= 0L) {
                // With no negative ticks the x labels sit below the baseline, so their height and
                // gap are reserved at the bottom.
                canvasHeight = canvasHeight - this.xLabelPosGap - this.getXLabelMaxHeight();
            }

            --lineTotal;
            this.yLineInterval = (float) canvasHeight / (float) lineTotal;

            // The baseline is the plot bottom moved up one interval per negative tick, since
            // minYValue / yUnitValue is zero or negative; with minYValue -40 and unit 20 it sits
            // two intervals above the bottom.
            this.baseline = getPaddingTop() + canvasHeight + yLableHeight + 4 + (int) (this.minYValue / this.yUnitValue) * this.yLineInterval;
        }
    }


    //期望宽度
    private int getDesiredWidth() {
        // Paddings plus n slots of minBarWidth and n - 1 gaps of minBarGap; 4 bars with the
        // defaults 18 and 0 need 72 px plus paddings.
        int result = getPaddingLeft() + getPaddingRight() + this.barPaddingRight + this.barPaddingLeft;
        if (this.barSet != null && !this.barSet.isEmpty()) {
            result += this.barSet.size() * (this.minBarWidth + this.minBarGap) - this.minBarGap;
        }

        return result;
    }

    private int yLineColor;
    private int yLineThickness;
    private int yLineCount = 8;
    private float yLineInterval;
    private int axisColor;
    private int xAxisThickness;
    private int barPaddingRight;
    private int xLabelPosGap;// 正
    private int xLabelNegGap;// 负

    private double getIndicatorLineMaxValue() {
        // Starts from 0, so the result is never negative; getIndicatorLineMinValue likewise never
        // exceeds 0.
        double maxValue = 0.0D;

        for (int i = 0; i < this.indicatorLines.size(); ++i) {
            maxValue = Math.max(maxValue, this.indicatorLines.get(i).value);
        }

        return maxValue;
    }

    private double getIndicatorLineMinValue() {
        double minValue = 0.0D;

        for (int i = 0; i < this.indicatorLines.size(); ++i) {
            minValue = Math.min(minValue, this.indicatorLines.get(i).value);
        }

        return minValue;
    }

    private int getXLabelMaxHeight() {
        // Returns the tallest text among every bar's label and formatted value at labelFontSize,
        // carrying the running maximum through the loop. It needs valueFormatter and leaves the
        // paint at labelFontSize.
        int maxHeight = 0;
        if (this.barSet == null || this.barSet.isEmpty()) return 0;

        int labelFontSize;
        int valueFontSize;
        for (int i = 0; i < this.barSet.size(); ++i) {
            labelFontSize = measureTextHeight(this.barSet.get(i).label, this.labelFontSize, this.paint);
            labelFontSize = Math.max(labelFontSize, maxHeight);
            valueFontSize = measureTextHeight(this.valueFormatter.format(this.barSet.get(i).value), this.labelFontSize, this.paint);
            maxHeight = Math.max(valueFontSize, labelFontSize);
        }

        return maxHeight;
    }

    public void addIndicatorLine(IndicatorLine indicatorLine) {
        // IndicatorLine keeps Object equality, so only the same instance is skipped; nothing is
        // redrawn here.
        if (!this.indicatorLines.contains(indicatorLine)) {
            this.indicatorLines.add(indicatorLine);
        }

    }

    public boolean isBarSelected() {
        return this.barSelected;
    }

    public void clearIndicatorLines() {
        this.indicatorLines.clear();
    }

    public double getActualMaxYValue() {
        // The larger of the computed top tick and the manual value, never below 0.
        double actualMaxYValue = Math.max((double) this.maxYValue, this.manualYValue);
        return actualMaxYValue < 0.0D ? 0.0D : actualMaxYValue;
    }

    public double getManualYValue() {
        return this.manualYValue;
    }

    public long getMaxYValue() {
        return this.maxYValue;
    }

    public float getYLineInterval() {
        return this.yLineInterval;
    }

    public long getYUnitValue() {
        return this.yUnitValue;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.animating = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The flag is cleared and the listener notified before the animator is released.
        this.animating = false;
        if (this.animationEndListener != null) {
            this.animationEndListener.onFinished();
        }

        if (this.animator == null) return;
        this.animator.cancel();
        this.animator = null;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    public double valueToY(double value) {
        // Pixels above the baseline are value / yUnitValue steps times yLineInterval, rounded.
        // With unit 20, interval 50 and baseline 400, value 30 gives 1.5 × 50 = 75, so y is 325.
        double percentY = (double) value / (double) this.yUnitValue * (double) this.yLineInterval;

        return this.baseline - Math.round(percentY);
    }

    public int xToBarIndex(float xPx) {
        // Counts whole slot-plus-gap widths from the right edge, where layout starts, and clamps
        // the result to the valid index range. barSet must be non-null and non-empty.
        int barIndex = this.barSet.size() - 1 - (int) ((float) (getWidth() - getPaddingRight() - this.barPaddingRight - xPx) / (float) (this.barSpacing + this.barWidth));
        // Example: width 500 with no paddings, 4 bars, slots 80 and gaps 53; x 300 gives (500 -
        // 300) / 133 = 1.5, truncated to 1 step, so index 2.
        if (barIndex < 0) {
            barIndex = 0;
        } else if (barIndex >= this.barSet.size()) {
            barIndex = this.barSet.size() - 1;
        }

        return barIndex;
    }

    //设置文字大小
    public void applyTextSize(int unit, float size) {
        // The converted pixel size is used from the next draw; nothing is invalidated here.
        Context c = super.getContext();
        Resources r;
        // Without a context the system display metrics are used.
        if (c == null) {
            r = Resources.getSystem();//getResources.getSystem()：获取系统资源，
        } else {
            r = c.getResources();
        }
        //TypedValue.applyDimension ：针对屏幕进行适配，将指定单位的数值换算成像素
        this.labelFontSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is the reference for the slop check on every later move.
                touchDownX = event.getX();
                touchDownY = event.getY();

                setPressed(true);
                tapValid = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - touchDownX;
                float deltaY = event.getY() - touchDownY;
                // The distance is Euclidean and rounded; once it exceeds touchSlop the gesture
                // stays a non-tap even if the finger returns.
                double dist = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                int distanceTimeFactor = (int) Math.round(dist);
                if (distanceTimeFactor > touchSlop) {
                    tapValid = false;
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // A drag ends with no click and no selection.
                if (!tapValid) {
                    break;
                }
                performClick();
                // Selection happens only when selection is enabled, a listener is set and bars are
                // present. All bars are reset, so exactly one bar stays selected.
                if (isBarSelected() && this.barSelectListener != null && this.barSet != null && !this.barSet.isEmpty()) {
                    if (isSoundEffectsEnabled()) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                    }
                    int pickedBar = this.xToBarIndex(event.getX());
                    this.selectedBar = this.barSet.get(pickedBar);
                    for (int i = 0; i < this.barSet.size(); ++i) {
                        this.barSet.get(i).selected = (i == pickedBar);
                    }
                    this.barSelectListener.onBarSelected(this.selectedBar, (this.selectedBar.right + this.selectedBar.left) / 2);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }

        // Returning true for every action keeps the whole gesture coming to this view.
        return true;
    }

    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
    }

    public void setBarPaddingLeft(int barPaddingLeft) {
        this.barPaddingLeft = barPaddingLeft;
    }

    public void setBarPaddingRight(int barPaddingRight) {
        this.barPaddingRight = barPaddingRight;
    }

    public void setBarSelected(boolean barSelected) {
        this.barSelected = barSelected;
    }

    public void setBarSet(BarSet barSet) {
        this.barSet = barSet;
        // Clearing the cache lets drawBars report the new set's selected bar.
        this.selectedBar = null;
        invalidate();
    }

    public void setDotRadius(int dotRadius) {
        this.dotRadius = dotRadius;
    }

    public void setLabelFontColor(int labelFontColor) {
        this.labelFontColor = labelFontColor;
    }

    public void setLabelFontSize(float dipValue) {
        // The value is converted as sp.
        this.applyTextSize(TypedValue.COMPLEX_UNIT_SP, dipValue);
    }

    public void setManualYValue(double manualYValue) {
        // Unlike the float overload, this one does not call invalidate.
        this.manualYValue = manualYValue;
    }

    public void setManualYValue(float manualYValue) {
        this.manualYValue = (double) manualYValue;
        this.invalidate();
    }

    public void setMinBarGap(int minBarGap) {
        this.minBarGap = minBarGap;
    }

    public void setMinBarWidth(int minBarWidth) {
        this.minBarWidth = minBarWidth;
    }

    public void setOnBarSelectedListener(BarSelectListener barSelectListener) {
        this.barSelectListener = barSelectListener;
    }

    public void setPolylineThickness(int polylineThickness) {
        this.polylineThickness = polylineThickness;
    }

    public void setShowXAxis(boolean showXAxis) {
        this.showXAxis = showXAxis;
    }

    public void setShowYLines(boolean showYLines) {
        this.showYLines = showYLines;
    }

    public void setXAxisThickness(int xAxisThickness) {
        this.xAxisThickness = xAxisThickness;
    }

    public void setXLabelNegGap(int xLabelNegGap) {
        this.xLabelNegGap = xLabelNegGap;
    }

    public void setXLabelPosGap(int xLabelPosGap) {
        this.xLabelPosGap = xLabelPosGap;
    }

    public void setYLineColor(int yLineColor) {
        this.yLineColor = yLineColor;
    }

    public void setYLineCount(int yLineCount) {
        // Zero or less makes updateYScale skip, keeping the previous scale.
        this.yLineCount = yLineCount;
    }

    public void setYLineThickness(int yLineThickness) {
        this.yLineThickness = yLineThickness;
    }

    public void setYValueDescriptor(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public interface AnimationEndListener {
        void onFinished();
    }

    public interface BarSelectListener {
        void onBarSelected(Bar bar, int xPx);
    }

    /**
     * left and right are written by drawBars for the bar's slot; bars that did not fit keep their
     * last values, 0 before the first draw.
     */
    public static class Bar {
        public int color;
        public int selectedColor = -1;
        public String label;
        public double value;
        public boolean selected;
        public Object tag;
        private int right;
        private int left;

        public Bar(String label, double value, int color, int selectedColor, Object tag) {
            this.label = label;
            this.value = value;
            this.color = color;
            this.selectedColor = selectedColor;
            this.tag = tag;
        }
    }

    public static class IndicatorLine {
        public double value;
        public int width;
        public int color;
        public int left;
        public int right;

        public IndicatorLine(double value, int width, int color, int left, int right) {
            this.value = value;
            this.width = width;
            this.color = color;
            this.left = left;
            this.right = right;
        }
    }

    public static class BarSet {
        /**
         * add drops nulls, so every stored Bar is non-null.
         */
        private List<Bar> bars = new ArrayList<>();

        public BarSet() {
        }

        public Bar get(int index) {
            return this.bars.get(index);
        }

        public void add(Bar bar) {
            if (bar != null) {
                this.bars.add(bar);
            }
        }

        public boolean isEmpty() {
            return this.bars.isEmpty();
        }

        public int size() {
            return this.bars.size();
        }

        public double maxValue() {
            // Starts at 0, so maxValue is never negative and minValue never positive, which keeps
            // 0 inside the Y scale.
            double maxValue = 0.0D;

            for (int i = 0; i < this.bars.size(); ++i) {
                maxValue = Math.max(maxValue, this.bars.get(i).value);
            }

            return maxValue;
        }

        public double minValue() {
            double minValue = 0.0D;

            for (int i = 0; i < this.bars.size(); ++i) {
                minValue = Math.min(minValue, this.bars.get(i).value);
            }

            return minValue;
        }
    }


    /**
     * Formats the tick labels and, for sizing the x labels, each bar's value.
     */
    public interface ValueFormatter {
        String format(double value);
    }

    ;

    private int touchSlop;
    private float touchDownX;
    private float touchDownY;
    private boolean tapValid = true;

    private int labelFontColor;
    private float labelFontSize;
    private int dotRadius;
    private int polylineThickness;
    private AnimationEndListener animationEndListener;
    private boolean animating = false;
    private long yUnitValue;//一个计量单位的值
    /**
     * Top and bottom ticks are multiples of yUnitValue; the bottom is 0 when there are no
     * negatives.
     */
    private long maxYValue;
    private long minYValue;
}
