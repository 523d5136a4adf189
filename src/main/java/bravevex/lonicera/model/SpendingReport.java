/*
 * Builds a spending report for one category, or for all expenses when categoryId is zero or less,
 * over one accounting month, and turns it into a suggested budget amount. load looks back up to
 * three months for a month with enough expenses, then falls back to the requested month. create
 * computes totals and averages, and queryTransactions gathers large expenses plus rarely used
 * categories, then drops amounts that repeat. Every period bound comes from DateUtils for a year,
 * zero-based month and month-start day.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.stats.DescriptiveStatistics;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.TwoKeyMap;

/**
 * 消费报表
 */
public class SpendingReport {
    /**
     * The same 10% is the margin above the average when picking large expenses and the share of
     * remaining budget that calculateSuggestion adds.
     */
    public static double getThreshold() {
        return 0.1;
    }

    //年份
    private int year;
    //月份
    private int month;
    /**
     * day is the month-start day passed to DateUtils for every period bound. dayOfYear is set by
     * load from DateUtils.getDaysInRange and multiplies the daily average in calculateSuggestion.
     */
    private int day;
    private int dayOfYear;
    //分类ID
    private long categoryId;
    //平均每天消费
    private double averageDaily;
    //平均每笔消费
    private double averageAmount;
    //总消费
    private double totalSpent;
    //预算
    private Budget budget;
    //交易列表
    private List<Transaction> transactions;

    /**
     * Lists expenses of subtype NONE in the range, sorted by AMOUNT_DESC, with minAmount as the
     * filter's minimum. A positive categoryId adds that category and sets includeParentCategory;
     * otherwise no category limit is set.
     */
    private static List<Transaction> queryTopExpenses(SQLiteDatabase db, long categoryId, long minDatePosted, long maxDatePosted, double minAmount) {
        TransactionFilter filter = new TransactionFilter();
        filter.type = TransactionType.EXPENSE;
        filter.subtype = TransactionSubtype.NONE;
        filter.minDatePosted = minDatePosted;
        filter.maxDatePosted = maxDatePosted;
        filter.includeInBudget = false;
        if (categoryId > 0) {
            filter.addCategoryId(categoryId);
            filter.includeParentCategory = true;
        }
        filter.minAmount = (int) Math.abs(minAmount);
        filter.sortOrder = TransactionFilter.SortOrder.AMOUNT_DESC;
        return TransactionDao.listByFilter(db, filter);
    }

    private static List<Transaction> queryTransactions(SQLiteDatabase db, SpendingReport spendingReport) {
        List<Transaction> result = new ArrayList<>();
        long minDatePosted = DateUtils.getDayStartMillis(spendingReport.year, spendingReport.month, spendingReport.day);
        long maxDatePosted = DateUtils.getEndOfMonthDay(spendingReport.year, spendingReport.month, spendingReport.day);
        boolean existsTransaction = TransactionDao.existsByParentCategory(db, spendingReport.categoryId, minDatePosted, maxDatePosted, false);
        // A category with no transactions found by existsByParentCategory uses its per-transaction
        // average as the base; the overall report and categories with such transactions use the
        // daily average.
        double basicThreshold = spendingReport.categoryId > 0 && !existsTransaction ? spendingReport.averageAmount : spendingReport.averageDaily;
        // Example: averageDaily -40 gives -40 × 1.1 ≈ -44.0, which the next line truncates to the
        // non-negative whole number 44.
        double minAmount = basicThreshold * (1.f + (float) getThreshold());
        minAmount = (int) Math.abs(minAmount);
        List<Transaction> topExpenses = queryTopExpenses(db, spendingReport.categoryId, minDatePosted, maxDatePosted, minAmount);
        // expenseMap records the ids already taken, so the rarely-used-category pass below does
        // not add the same transaction twice.
        Map<Long, Transaction> expenseMap = new HashMap<>();
        if (topExpenses != null && !topExpenses.isEmpty()) {
            result.addAll(topExpenses);
            for (int i = 0; i < topExpenses.size(); i++) {
                Transaction transaction = topExpenses.get(i);
                expenseMap.put(transaction.id, transaction);
            }
        }

        // Rarely used categories are added only in the cases where the daily average chose the
        // threshold.
        if (spendingReport.categoryId <= 0 || existsTransaction) {
            List<Transaction> recurringTransactions = queryRecurringTransactions(db, spendingReport.categoryId, spendingReport.year, spendingReport.month, spendingReport.day);
            if (recurringTransactions != null && !recurringTransactions.isEmpty()) {
                for (int i = 0; i < recurringTransactions.size(); i++) {
                    Transaction transaction = recurringTransactions.get(i);
                    if (!expenseMap.containsKey(transaction.id)) {
                        result.add(transaction);
                    }
                }
            }
        }

        // The frequency window starts two months before the report month, adjusted by
        // setDayOfMonthStart, and ends with the report month. An amount also paid earlier in the
        // same category therefore counts against it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(spendingReport.year, spendingReport.month, spendingReport.day);
        calendar.add(Calendar.MONTH, -2);
        DateUtils.setDayOfMonthStart(calendar, spendingReport.day);
        long minTimestamp = calendar.getTimeInMillis();
        filterFrequent(db, result, minTimestamp, maxDatePosted);
        return result;
    }

    /**
     * Each pass moves the calendar back one more month, so for month 4 the months tried are 3, 2
     * and 1, each treated as complete, and the first that passes create's count test wins. Only if
     * none passes is the requested month itself tried. dayOfYear always comes from the requested
     * date, and null means no month qualified.
     */
    public static SpendingReport load(SQLiteDatabase db, long categoryId, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        for (int i = 0; i < 3; i++) {
            calendar.add(Calendar.MONTH, -1);
            int prevYear = calendar.get(Calendar.YEAR);
            int prevMonth = calendar.get(Calendar.MONTH);
            SpendingReport spendingReport = create(db, false, categoryId, prevYear, prevMonth, day);
            if (spendingReport != null) {
                spendingReport.dayOfYear = DateUtils.getDaysInRange(year, month, day);
                return spendingReport;
            }
        }
        SpendingReport spendingReport = create(db, true, categoryId, year, month, day);
        if (spendingReport != null) {
            spendingReport.dayOfYear = DateUtils.getDaysInRange(year, month, day);
            return spendingReport;
        }
        return null;
    }

    private static SpendingReport create(SQLiteDatabase db, boolean currentMonth, long categoryId, int year, int month, int day) {
        long minDatePosted = DateUtils.getDayStartMillis(year, month, day);
        long maxDatePosted = DateUtils.getEndOfMonthDay(year, month, day);
        TransactionFilter filter = new TransactionFilter();
        filter.type = TransactionType.EXPENSE;
        filter.minDatePosted = minDatePosted;
        filter.maxDatePosted = maxDatePosted;
        filter.includeInBudget = false;
        if (categoryId > 0) {
            filter.addCategoryId(categoryId);
            filter.includeParentCategory = true;
        }

        // A single category needs at least one expense in the period and the overall report at
        // least three. Otherwise null lets load try another month; this also keeps
        // countTransaction non-zero for the division below.
        int countTransaction = TransactionDao.countByFilter(db, filter);
        if (categoryId > 0) {
            if (countTransaction < 1) {
                return null;
            }
        } else if (countTransaction < 3) {
            return null;
        }

        SpendingReport spendingReport = new SpendingReport();
        spendingReport.categoryId = categoryId;
        spendingReport.year = year;
        spendingReport.month = month;
        spendingReport.day = day;

        spendingReport.budget = BudgetDao.getBudget(db, year, month, categoryId);
        spendingReport.totalSpent = TransactionDao.sumBaseAmountByFilter(db, filter);
        // For a past month the whole period divides the total. For the current month the period is
        // cut at the present time, so a half-finished month is averaged over its elapsed span.
        if (!currentMonth) {
            spendingReport.averageDaily = spendingReport.totalSpent / (double) DateUtils.getDaysBetween(minDatePosted, maxDatePosted);
        } else {
            spendingReport.averageDaily = spendingReport.totalSpent / (double) DateUtils.getDaysBetween(minDatePosted, Math.min(maxDatePosted, System.currentTimeMillis()));
        }
        // The averages are kept at or below zero, so a positive result becomes 0;
        // calculateSuggestion negates the daily average to get a spend per day.
        spendingReport.averageDaily = Math.min(spendingReport.averageDaily, 0);

        spendingReport.averageAmount = spendingReport.totalSpent / (double) countTransaction;
        spendingReport.averageAmount = Math.min(spendingReport.averageAmount, 0);

        spendingReport.transactions = queryTransactions(db, spendingReport);

        if (spendingReport.transactions != null && !spendingReport.transactions.isEmpty()) {
            for (int i = 0; i < spendingReport.transactions.size(); i++) {
                Transaction transaction = spendingReport.transactions.get(i);
                // Every listed transaction gets the same flag, true only when the budget's
                // remaining is negative; getRecurringTotal sums accountAmount of flagged
                // transactions only.
                transaction.split = spendingReport.isOverBudget();
            }
        }

        return spendingReport;
    }

    /**
     * Removes, in place, each transaction whose category and amount pair counts above 1 in the
     * window; for example, a 30.00 expense is removed from a category where 30.00 was spent twice.
     * Pairs missing from the map are kept.
     */
    private static void filterFrequent(SQLiteDatabase db, List<Transaction> transactions, long minDatePosted, long maxDatePosted) {
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        TwoKeyMap<Long, Double, Integer> countMap = TransactionDao.sumByCategoryAndAmount(db, TransactionType.EXPENSE, minDatePosted, maxDatePosted, false);
        if (countMap == null || countMap.isEmpty()) {
            return;
        }
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            Integer count = countMap.get(transaction.categoryId, transaction.amount);
            if (count == null) {
                continue;
            }
            if (count > 1) {
                //同额支出大于1次则排除
                transactions.remove(i);
                // Stepping i back after a removal stops the element that shifted into index i from
                // being skipped.
                i--;
            }
        }
    }

    /**
     * Returns the period's NONE-subtype expenses in categories spent on once now and at most once
     * across the period and the two months before it. It returns null when either count map is
     * empty, when no category qualifies, or when the earlier months cover fewer than a third as
     * many categories.
     */
    private static List<Transaction> queryRecurringTransactions(SQLiteDatabase db, long categoryId, int year, int month, int day) {
        long minDatePosted = DateUtils.getDayStartMillis(year, month, day);
        long maxDatePosted = DateUtils.getEndOfMonthDay(year, month, day);
        Map<Long, Integer> countMap = TransactionDao.countByCategory(db, TransactionType.EXPENSE, categoryId, minDatePosted, maxDatePosted, false);
        if (countMap == null || countMap.isEmpty()) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        calendar.add(Calendar.MONTH, -2);
        DateUtils.setDayOfMonthStart(calendar, day);
        long minTimestamp = calendar.getTimeInMillis();

        Map<Long, Integer> prevCountMap = TransactionDao.countByCategory(db, TransactionType.EXPENSE, categoryId, minTimestamp, minDatePosted - 1, false);
        if (prevCountMap == null || prevCountMap.isEmpty()) {
            return null;
        }

        // Integer division: with 7 current categories at least 2 earlier ones are needed, while
        // with fewer than 3 any non-empty earlier map passes.
        if (prevCountMap.size() < countMap.size() / 3) {
            return null;
        }

        StringBuilder idList = new StringBuilder();
        for (Map.Entry<Long, Integer> entry : countMap.entrySet()) {
            long t = entry.getKey();
            int count = entry.getValue();
            // A category is kept only when its count here is below 2 and, with any earlier count,
            // totals at most 1; for example, 1 now and 1 earlier gives 2 and is skipped.
            if (count >= 2) {
                continue;
            }

            //与之前两个月合计出现超过1次的跳过
            Integer prevCount = prevCountMap.get(t);
            if (prevCount != null && count + prevCount > 1) {
                continue;
            }

            // Ids are joined into comma-separated text, trimmed of the trailing comma, and split
            // back into numbers for the filter.
            idList.append(t + ",");
        }
        String ids = idList.toString();
        if (TextUtils.isEmpty(ids)) {
            return null;
        }
        if (ids.endsWith(",")) {
            ids = ids.substring(0, ids.length() - 1);
        }

        TransactionFilter filter = new TransactionFilter();
        for (String id : ids.split(",")) {
            filter.addCategoryId(Long.parseLong(id));
        }
        filter.type = TransactionType.EXPENSE;
        filter.subtype = TransactionSubtype.NONE;
        filter.minDatePosted = minDatePosted;
        filter.maxDatePosted = maxDatePosted;
        filter.includeInBudget = false;
        return TransactionDao.listByFilterUnsorted(db, filter);
    }

    /**
     * Example: averageDaily -50.00 and dayOfYear 30 give 1500, and a remaining budget of 205.5
     * adds 20.55. A budgetAmount of 0 then gives 1520.55, rounded up to 1521. With flags as set in
     * create, flagged transactions add only when over budget, so they never combine with the
     * remaining-budget share.
     */
    public double calculateSuggestion(double budgetAmount) {
        //日均消费乘以天数，再加上大额交易合计及预算剩余的一部分
        double v = -getAverageDaily() * (double) (getDayOfYear());
        if (hasTransactions()) {
            v += getRecurringTotal();
        }
        if (isUnderBudget()) {
            double v1 = getOverflow() * getThreshold();
            v += v1;
        }
        v += budgetAmount;

        return Math.ceil(v);
    }


    //预算是否未超出
    public boolean isUnderBudget() {
        // A missing budget is neither under nor over; a remaining of exactly 0 counts as under.
        return budget != null && budget.remaining >= 0;
    }

    //预算是否已超出
    private boolean isOverBudget() {
        return budget != null && budget.remaining < 0;
    }

    public boolean hasTransactions() {
        return transactions != null && !transactions.isEmpty();
    }


    public int getMonth() {
        return month;
    }

    public double getAverageDaily() {
        return DescriptiveStatistics.round(averageDaily, 2);
    }

    /**
     * Returns the budget's remaining amount rounded to two decimals, or 0 without a budget; a
     * negative value means the budget is exceeded.
     */
    public double getOverflow() {
        if (budget == null) {
            return 0;
        }
        return DescriptiveStatistics.round(budget.remaining, 2);
    }

    public int getDayOfYear() {
        return dayOfYear;
    }

    public double getRecurringTotal() {
        double recurringTotal = 0;
        if (transactions != null && !transactions.isEmpty()) {
            for (int i = 0; i < transactions.size(); i++) {
                Transaction transaction = transactions.get(i);
                if (transaction.split) {
                    recurringTotal += transaction.accountAmount;
                }
            }
        }
        return DescriptiveStatistics.round(recurringTotal, 2);
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }
}
