/*
 * Names preset date filters and turns each into start and end times in milliseconds, using the
 * current account book's year, month and week start when a book is available. The int value is
 * also the index of the preset's label and the extra passed to the transactions screen.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.content.Intent;

import com.buxiang.jizhang.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DateUtils;

public enum DateRange {
    ALL(0),
    TODAY(1),
    THIS_WEEK(2),
    THIS_MONTH(3),
    THIS_YEAR(4),
    RECENT_7_DAYS(5),
    RECENT_30_DAYS(6);

    /**
     * Serves as the index into `R.array.date_ranges` and as the intent extra; `fromValue` maps it
     * back.
     */
    public final int value;

    DateRange(int value) {
        this.value = value;
    }

    public static DateRange fromValue(int value) {
        switch (value) {
            case 0:
                return ALL;
            case 1:
                return TODAY;
            case 2:
                return THIS_WEEK;
            case 3:
                return THIS_MONTH;
            case 4:
                return THIS_YEAR;
            case 5:
                return RECENT_7_DAYS;
            case 6:
                return RECENT_30_DAYS;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    /**
     * Returns every preset in declaration order, typed as Serializable.
     */
    public static List<Serializable> listAll() {
        List<Serializable> result = new ArrayList<>();
        for (DateRange dateRange : DateRange.values()) {
            result.add(dateRange);
        }
        return result;
    }

    /**
     * @return 开始时间
     */
    public long getStartTime() {
        Calendar calendar = Calendar.getInstance();

        // These defaults are used when there is no application instance or no current book.
        int yearStart = 0;
        int monthStart = 1;
        int weekStart = 2;
        LoniceraApplication app = LoniceraApplication.getInstance();
        if (app != null) {
            AccountBook accountBook = app.getCurrentBook();
            if (accountBook != null) {
                yearStart = accountBook.getYearStart();
                monthStart = accountBook.getMonthStart();
                weekStart = accountBook.getWeekStartOrDefault(app);
            }
        }

        switch (this) {
            case ALL: {
                // -1 stands for no lower bound.
                return -1;
            }
            case TODAY:
                return DateUtils.getStartOfToday();
            case THIS_WEEK:
                return DateUtils.getWeekStartMillis(weekStart);
            case THIS_MONTH:
                return DateUtils.getDayOfMonthMillis(monthStart);
            case THIS_YEAR:
                return DateUtils.getMonthDayMillis(yearStart, monthStart);
            case RECENT_7_DAYS: {
                // Counts back from the current moment; the day is then snapped to its start below.
                calendar.add(Calendar.DATE, -7);
                break;
            }
            case RECENT_30_DAYS: {
                calendar.add(Calendar.DATE, -30);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }

        // Only the two RECENT cases get here; every other case has already returned.
        DateUtils.setStartOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    public String getLabel(Context context) {
        // Relies on the array entries following value order 0 to 6.
        return context.getResources().getStringArray(R.array.date_ranges)[value];
    }

    public long getEndTime() {
        int yearStart = 0;
        int monthStart = 1;
        int weekStart = 2;

        LoniceraApplication app = LoniceraApplication.getInstance();
        if (app != null) {
            AccountBook accountBook = app.getCurrentBook();
            if (accountBook != null) {
                yearStart = accountBook.getYearStart();
                monthStart = accountBook.getMonthStart();
                weekStart = accountBook.getWeekStartOrDefault(app);
            }
        }

        switch (this) {
            case ALL: {
                return -1;
            }
            case TODAY:
                return DateUtils.getEndOfToday();
            case THIS_WEEK:
                return DateUtils.getWeekEndMillis(weekStart);
            case THIS_MONTH:
                return DateUtils.getDayOfMonthEndMillis(monthStart);
            case THIS_YEAR:
                // The year end comes from a separate helper fed the same year and month start
                // values as the year start.
                return DateUtils.getRelativeMonthMillis(yearStart, monthStart);
            case RECENT_7_DAYS:
            case RECENT_30_DAYS: {
                // The end is one millisecond before today starts, so both RECENT ranges leave out
                // today. RECENT_7_DAYS covers the seven whole days before it.
                return DateUtils.getStartOfToday() - 1;
            }
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    public Intent createIntent(Context context) {
        Intent intent = new Intent(context, TransactionsActivity.class);
        // The target activity receives the int value, not the enum.
        intent.putExtra("dateRange", value);
        return intent;
    }

}
