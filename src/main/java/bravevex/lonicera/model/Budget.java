/*
 * Holds a monthly budget for one category, or the overall budget when categoryId is zero or less.
 * It also carries the month's time range and display and progress fields that other code fills in;
 * SpendingReport reads remaining. Both data constructors derive monthStartTime and monthEndTime
 * from year, month and the month-start day through DateUtils. The JSON constructor reads only id,
 * categoryId and amount and places the budget in the current accounting month. Months are
 * zero-based, as in Calendar, which isNextMonth relies on.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import java.util.Calendar;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预算
 */
public class Budget {
    //ID
    public long id;
    //年份
    public int year;
    //月份
    public int month;
    //分类ID，小于等于0时为总预算
    public long categoryId;
    //预算额度
    public double amount;
    //创建时间
    public long createTime;

    public Visibility visibility = Visibility.VISIBLE;

    //月份开始时间
    public long monthStartTime;
    //月份结束时间
    public long monthEndTime;

    //父分类名称
    public String parentName;
    //分类名称
    public String categoryName;

    //子预算合计 (sum of the sub-budgets, recomputed when the ledger is rebuilt)
    public double limit;
    //已支出
    public double spent;
    //剩余
    public double remaining;

    //日均
    public double dailyAverage;

    public boolean warned;
    public boolean overBudgetAlert;

    public boolean recurring;
    public Visibility state;
    public boolean hidden;

    public boolean alert;

    public boolean finished;

    public long timestamp;
    public int cycleDay;

    public Budget() {
    }

    /**
     * monthStart is the day the accounting month begins on, so the range runs from that day to the
     * end given by DateUtils.getEndOfMonthDay.
     */
    public Budget(long id, int year, int month, long categoryId, double amount, int monthStart) {
        this.id = id;
        this.year = year;
        this.month = month;
        this.categoryId = categoryId;
        this.amount = amount;
        this.monthStartTime = DateUtils.getDayStartMillis(year, month, monthStart);
        this.monthEndTime = DateUtils.getEndOfMonthDay(year, month, monthStart);
        this.createTime = System.currentTimeMillis();
    }

    public Budget(JSONObject json) throws JSONException {
        id = json.getLong("id");
        categoryId = json.getLong("categoryId");
        amount = json.getDouble("amount");
        initCurrentMonth();
    }

    /**
     * Any failure in reading the current book falls back to a month starting on day 1, so JSON
     * parsing never fails for that reason. The calendar is then adjusted by
     * DateUtils.setDayOfMonthStart before year and month are read from it.
     */
    private void initCurrentMonth() {
        int monthStart;
        try {
            monthStart = LoniceraApplication.getInstance().getCurrentBook().getMonthStart();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            monthStart = 1;
        }
        Calendar c = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(c, monthStart);
        this.year = DateUtils.getYear(c.getTimeInMillis());
        this.month = DateUtils.getMonth(c.getTimeInMillis());

        this.monthStartTime = DateUtils.getDayStartMillis(year, month, monthStart);
        this.monthEndTime = DateUtils.getEndOfMonthDay(year, month, monthStart);
        this.createTime = System.currentTimeMillis();
    }


    public String getTitle(Context context) {
        if (categoryId <= 0) {
            return context.getString(R.string.budget_total);
        } else {
            return categoryName;
        }
    }

    public String getDisplayTitle(Context context, AccountBook book) {
        if (categoryId <= 0) {
            // For the overall budget, the month name alone is shown when the budget's year matches
            // the year DateUtils derives from the book's year and month starts; otherwise year and
            // month are both shown.
            int bookMonthYear = DateUtils.getYearOfMonthDay(book.getYearStart(), book.getMonthStart());
            if (year == bookMonthYear) {
                return context.getString(R.string.budget_month_total, FormatUtils.formatMonthName(context, month));
            } else {
                return context.getString(R.string.budget_month_total, FormatUtils.formatYearMonth(context, year, month));
            }
        } else {
            // Category titles read "parent - child", for example "Food - Lunch", or just the
            // category name when the parent name is empty.
            if (TextUtils.isEmpty(parentName)) {
                return categoryName;
            } else {
                return parentName + " - " + categoryName;
            }
        }
    }

    /**
     * 判断某个预算是否是当前预算的下一个月预算
     *
     * @param budget 预算
     * @return true 下一个月预算
     */
    public boolean isNextMonth(Budget budget) {
        // Example: an argument for month 11 of year Y and this budget for month 0 of year Y+1
        // return true through the second test.
        if (this.year == budget.year && this.month == budget.month + 1) {
            return true;
        } else return this.year == budget.year + 1 && this.month == 0 && budget.month == 11;
    }
}
