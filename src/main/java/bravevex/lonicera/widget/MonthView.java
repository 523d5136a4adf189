/*
 * Draws one month as a row of weekday names above a seven-column grid of day numbers, and turns
 * taps on that grid into day selections. setDate, previousMonth and nextMonth set the displayed
 * year and month and derive its first weekday and day count, from which getFirstDayOffset places
 * day 1. onLayout derives column width, row height and circle radius from the laid-out size, and
 * onDraw paints with them after shifting the canvas by the padding. Touch events track a pressed
 * day for highlighting. A finished tap goes through selectDay to the listener unless an attached
 * SwipeDetector claims the gesture.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.buxiang.jizhang.R;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.LocaleUtils2;

/**
 * 日历显示控件，包括星期头，和周步长的日期显示
 *
 */
public class MonthView extends View {

    /**
     * Radius of the selected and pressed highlight circles, computed in onLayout.
     */
    private int circleRadius;

    /**
     * Base sizes converted from dp to pixels. onMeasure requests them, and onLayout scales header
     * and row height by the ratio of laid-out to measured height.
     */
    private final int headerHeight, rowHeightBase, columnWidthBase, maxCircleRadius;

    private final int week = 7;
    private int year, month, weekStart, firstWeekday, daysInMonth;
    /**
     * Day drawn with the press highlight; the initial 0 and the value -1 match no day because days
     * start at 1.
     */
    private int pressedDay;
    /**
     * Keeps its own year and month, so the highlight appears only while that month is displayed.
     */
    private CalendarDate selectedDay;
    private final NumberFormat numberFormat;
    private final Calendar calendar;

    /**
     * Grid geometry in padded coordinates, set in onLayout; gridTop is the scaled header height,
     * where the first day row begins.
     */
    private int gridWidth, gridHeight, columnWidth, rowHeight, gridTop;

    private final TextPaint weekPaint = new TextPaint();
    private final TextPaint dayPaint = new TextPaint();
    private int dayPressBackgroundColor,
            daySelectedBackgroundColor,
            daySelectedTextColor,
            dayTextColor,
            dayTextSize,
            todayTextColor;

    private OnDayClickListener onDayClickListener;
    private SwipeDetector slideGestureDetector;

    private String[] weekNames = new String[week];


    public MonthView(Context context) {
        this(context, null);
    }

    public MonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        headerHeight = DensityUtils.dpToPx(context, 36.0F);
        rowHeightBase = DensityUtils.dpToPx(context, 40.0F);
        columnWidthBase = DensityUtils.dpToPx(context, 44.0F);
        maxCircleRadius = DensityUtils.dpToPx(context, 20.0F);
        Locale locale = LocaleUtils2.getLocale(getContext());
        numberFormat = NumberFormat.getIntegerInstance(locale);
        initPaints();
        calendar = Calendar.getInstance(locale);
        // Starting on today's date also sets weekStart, the week names and selectedDay, so
        // selectedDay is non-null from here on.
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Maps a touch point to a day number, or -1 when it lies outside the grid, in the header, or
     * on a cell before day 1 or after the last day. Here gridY holds the header height and the
     * local gridTop the point's y inside the padding. Example: with a first-day offset of 3, a tap
     * in row 0, column 3 gives index 3 and day 1, while column 0 gives -2 and so -1. Before the
     * first layout gridWidth is 0, so every point misses.
     */
    private int hitTestDay(int x, int y) {
        final int gridX = x - getPaddingLeft();
        if (gridX < 0 || gridX >= gridWidth) {
            return -1;
        }
        final int gridY = gridTop;
        final int gridTop = y - getPaddingTop();
        if (gridTop < gridY || gridTop >= gridHeight) {
            return -1;
        }
        final int row = (gridTop - gridY) / rowHeight;
        // Scaling by gridWidth rather than columnWidth keeps the leftover pixels of gridWidth / 7
        // in column 6 instead of producing a column 7.
        final int col = (gridX * week) / gridWidth;
        final int index = col + row * week;
        final int day = index + 1 - getFirstDayOffset();
        if (!isValidDay(day)) {
            return -1;
        }

        return day;
    }

    /**
     * Invalid days, including -1, are ignored. The selection is stored and reported only when a
     * listener is set, so without one a tap changes nothing.
     */
    private void selectDay(int day) {
        if (!isValidDay(day)) {
            return;
        }
        if (onDayClickListener != null) {
            selectedDay = new CalendarDate(year, month, day);
            onDayClickListener.onDayClick(this, year, month, day);
            invalidate();
        }
    }

    /**
     * Subtracting the mean of ascent, which is negative, and descent puts each name's vertical
     * middle on half the header height, centered in its column.
     */
    private void drawWeekHeader(Canvas canvas) {
        final TextPaint p = weekPaint;
        final int nameHeight = gridTop;
        final int colWidth = columnWidth;
        final float textCenterVerticalOffset = (p.ascent() + p.descent()) / 2f;
        final int nameBaseline = nameHeight / 2;
        for (int i = 0; i < week; i++) {
            final int centerX = colWidth * i + colWidth / 2;
            canvas.drawText(weekNames[i], centerX, nameBaseline - textCenterVerticalOffset, p);
        }
    }

    /**
     * Uses the view's resources, or the system ones when there is no context, so the size follows
     * the user's font scale.
     */
    private void setTextSizeSp(Paint paint, float textSizeSp) {
        Context c = getContext();
        Resources r = c == null ? Resources.getSystem() : c.getResources();
        float textSizePixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, r.getDisplayMetrics());
        paint.setTextSize(textSizePixels);
    }

    /**
     * Walks days 1 through daysInMonth, starting at column getFirstDayOffset() and wrapping to the
     * next row after column 6; centerY is the middle of each row below the header. A selected day
     * gets a filled circle and the selected text color. Otherwise a pressed day gets the press
     * circle, and the text color is today's color or the normal one.
     */
    private void drawDays(Canvas canvas) {
        final int headerHeight = gridTop;
        final int rowHeight = this.rowHeight;
        final int colWidth = columnWidth;
        // The day text size is kept in sp and applied on every draw, so setDayTextSize only needs
        // an invalidate.
        setTextSizeSp(dayPaint, dayTextSize);
        final float textCenterVerticalOffset = (dayPaint.ascent() + dayPaint.descent()) / 2f;
        final int dayBaseLine = headerHeight + rowHeight / 2;
        int row = 0;
        int col = getFirstDayOffset();
        for (int day = 1; day <= daysInMonth; day++) {
            final int centerX = colWidth * col + colWidth / 2;
            final int centerY = dayBaseLine + rowHeight * row;
            boolean isSelectedDate = selectedDay.equals(new CalendarDate(year, month, day));
            boolean isTodayDate = DateUtils.isToday((new CalendarDate(year, month, day)).toMillis());
            boolean isPressedDate = day == pressedDay;

            if (isSelectedDate) {//选中了某天
                dayPaint.setColor(daySelectedBackgroundColor);
                canvas.drawCircle(centerX, centerY, circleRadius, dayPaint);
            } else if (isPressedDate) {
                dayPaint.setColor(dayPressBackgroundColor);
                canvas.drawCircle(centerX, centerY, circleRadius, dayPaint);
            }

            if (isSelectedDate) {//选中某天时候字体颜色
                dayPaint.setColor(daySelectedTextColor);
            } else if (isTodayDate) {//今天字体颜色
                dayPaint.setColor(todayTextColor);
            } else {
                dayPaint.setColor(dayTextColor);
            }

            canvas.drawText(numberFormat.format(day), centerX, centerY - textCenterVerticalOffset, dayPaint);

            col++;
            if (col == week) {
                col = 0;
                row++;
            }
        }
    }

    private boolean isValidDay(int day) {
        return day >= 1 && day <= daysInMonth;
    }

    private void updateWeekNames() {
        weekNames = FormatUtils.formatWeekdayRow(getContext(), weekStart);
    }

    private static boolean isValidWeekStart(int weekStart) {
        return weekStart >= Calendar.SUNDAY && weekStart <= Calendar.SATURDAY;
    }

    private void initPaints() {
        final int dayTunderlineHeight = DensityUtils.spToPx(getContext(), 14.0F);
        weekPaint.setAntiAlias(true);
        weekPaint.setTextSize(dayTunderlineHeight);
        weekPaint.setTextAlign(Paint.Align.CENTER);
        weekPaint.setStyle(Paint.Style.FILL);
        weekPaint.setColor(getResources().getColor(R.color.skin_content_foreground_secondary));

        dayTextSize = 14;
        dayTextColor = getResources().getColor(R.color.skin_content_foreground);
        daySelectedTextColor = getResources().getColor(R.color.white);
        daySelectedBackgroundColor = getResources().getColor(R.color.sky_blue);
        dayPressBackgroundColor = getResources().getColor(R.color.skin_content_background_press);
        todayTextColor = getResources().getColor(R.color.sky_blue);

        dayPaint.setAntiAlias(true);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setStyle(Paint.Style.FILL);

    }

    /**
     * Number of empty cells before day 1, from 0 to 6, taken from the difference of Calendar
     * weekday constants and wrapped into one week. Example: a week starting Monday (2) and a month
     * beginning on Sunday (1) give -1 + 7 = 6, so day 1 lands in the last column.
     */
    private int getFirstDayOffset() {
        int offset = firstWeekday - weekStart;
        if (firstWeekday < weekStart) {
            offset += week;
        }
        return offset;
    }

    /**
     * Pins the calendar to day 1 so Calendar.add can roll the year over, taking month 0 to month
     * 11 of the previous year, and so DAY_OF_WEEK yields the first weekday. The selected day and
     * weekStart are left unchanged.
     */
    public void previousMonth() {
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, -1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        firstWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        updateWeekNames();
        invalidate();
    }

    /**
     * Shows the month of the given date and selects that date. Unlike previousMonth and nextMonth,
     * it resets weekStart from the locale, so a custom week start must be set again after calling
     * this.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.selectedDay = new CalendarDate(year, month, day);
        calendar.set(Calendar.YEAR, this.year);
        calendar.set(Calendar.MONTH, this.month);
        // Only day 1 is needed here, to read firstWeekday; the given day lives on in selectedDay.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (LocaleUtils2.isMondayFirst(getContext())) {
            weekStart = Calendar.MONDAY;
        } else {
            weekStart = Calendar.SUNDAY;
        }
        firstWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        updateWeekNames();
        invalidate();
    }

    /**
     * Same steps as previousMonth one month forward, so month 11 becomes month 0 of the next year.
     */
    public void nextMonth() {
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, 1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        firstWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        updateWeekNames();
        invalidate();
    }

    public int getMonth() {
        return month;
    }

    /**
     * Returns only the day part of the selection, which may belong to another month after
     * previousMonth or nextMonth.
     */
    public int getSelectedDay() {
        return selectedDay.day;
    }

    public int getYear() {
        return year;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int paddingL = getPaddingLeft();
        final int paddingT = getPaddingTop();
        // Moves the origin to the padding corner so the drawing code works in grid coordinates;
        // the opposite translate afterwards restores the canvas.
        canvas.translate(paddingL, paddingT);
        drawWeekHeader(canvas);
        drawDays(canvas);
        canvas.translate(-paddingL, -paddingT);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Geometry is recomputed only when the bounds changed and the inner size differs from the
        // cached one.
        if (!changed) {
            return;
        }
        final int paddingL = getPaddingLeft();
        final int paddingT = getPaddingTop();
        final int paddingR = getPaddingRight();
        final int paddingB = getPaddingBottom();
        final int width = right - left - paddingR - paddingL;
        final int height = bottom - top - paddingB - paddingT;
        if (width != gridWidth || height != gridHeight) {
            gridWidth = width;
            gridHeight = height;
            // Equals 1 when the parent honors the measured height; header and rows stretch or
            // shrink with it, while columns simply split the width into seven.
            final float adjustRatio = height / (float) (getMeasuredHeight() - paddingT - paddingB);
            final int colWidth = gridWidth / week;
            gridTop = (int) (headerHeight * adjustRatio);
            rowHeight = (int) (rowHeightBase * adjustRatio);
            columnWidth = colWidth;
            final int horizontallyAvailable = colWidth / 2 + Math.min(paddingL, paddingR);
            final int verticallyAvailable = rowHeight / 2 + paddingB;

            // Example: at 2 px per dp maxCircleRadius is 40. A 60 px column with no padding allows
            // 30, and an 80 px row allows 40, so the radius is 30.
            circleRadius = Math.min(maxCircleRadius, Math.min(horizontallyAvailable, verticallyAvailable));

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for seven 44 dp columns, a header and six 40 dp rows. Six rows fit every month: an
        // offset of at most 6 plus at most 31 days fills at most 37 cells.
        final int totalWidthBase = columnWidthBase * week + getPaddingLeft() + getPaddingRight();
        final int totalHeightBase = rowHeightBase * 6 + headerHeight + getPaddingTop() + getPaddingBottom();
        final int measuredWidth = resolveSize(totalWidthBase, widthMeasureSpec);
        final int measuredHeight = resolveSize(totalHeightBase, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Rounds to the nearest pixel before hit-testing; day is -1 when the point is not on a
        // day.
        int day = hitTestDay((int) (event.getX() + 0.5f), (int) (event.getY() + 0.5f));
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                pressedDay = -1;
                invalidate();
                // The swipe detector sees the release first; if it reports the gesture as handled,
                // no day is selected.
                if (slideGestureDetector != null && slideGestureDetector.handleTouchEvent(event)) {
                    return true;
                }
                selectDay(day);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (slideGestureDetector != null) {
                    slideGestureDetector.handleTouchEvent(event);
                }
                // Moving off the days sets -1, which clears the highlight.
                pressedDay = day;
                invalidate();
                return true;
            case MotionEvent.ACTION_DOWN:
                if (slideGestureDetector != null) {
                    slideGestureDetector.handleTouchEvent(event);
                }
                // Returning false for a down outside the days declines the gesture, so its later
                // events are not delivered to this view.
                if (day < 0) {
                    return false;
                }
                pressedDay = day;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedDay = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    public void setDayPressBackgroundColor(int dayPressBackgroundColor) {
        this.dayPressBackgroundColor = dayPressBackgroundColor;
        invalidate();
    }

    public void setDaySelectedBackgroundColor(int daySelectedBackgroundColor) {
        this.daySelectedBackgroundColor = daySelectedBackgroundColor;
        invalidate();
    }

    public void setDaySelectedTextColor(int daySelectedTextColor) {
        this.daySelectedTextColor = daySelectedTextColor;
        invalidate();
    }

    public void setDayTextColor(int dayTextColor) {
        this.dayTextColor = dayTextColor;
        invalidate();
    }

    public void setDayTextSize(int textSize) {
        this.dayTextSize = textSize;
        invalidate();
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    public void setSlideGestureDetector(SwipeDetector slideGestureDetector) {
        this.slideGestureDetector = slideGestureDetector;
    }

    public void setTodayTextColor(int todayTextColor) {
        this.todayTextColor = todayTextColor;
        invalidate();
    }

    /**
     * Accepts Calendar.SUNDAY through Calendar.SATURDAY; any other value falls back to the
     * locale's choice of Monday or Sunday, and the header names are rebuilt to match.
     */
    public void setWeekStart(int weekStart) {
        final int effectiveWeekStart;
        if (isValidWeekStart(weekStart)) {
            effectiveWeekStart = weekStart;
        } else if (LocaleUtils2.isMondayFirst(getContext())) {
            effectiveWeekStart = Calendar.MONDAY;
        } else {
            effectiveWeekStart = Calendar.SUNDAY;
        }
        this.weekStart = effectiveWeekStart;
        updateWeekNames();
        invalidate();
    }

    public void setWeekTextColor(int weekTextColor) {
        weekPaint.setColor(weekTextColor);
        invalidate();
    }

    /**
     * Takes sp and applies it to the header paint at once, unlike the day size, which is applied
     * at draw time.
     */
    public void setWeekTextSize(int weekTextSize) {
        setTextSizeSp(weekPaint, weekTextSize);
        invalidate();
    }

    /**
     * Called from selectDay after the selection is stored and before the redraw, with the
     * displayed year and month.
     */
    public interface OnDayClickListener {
        void onDayClick(MonthView widget, int year, int month, int day);
    }


}
