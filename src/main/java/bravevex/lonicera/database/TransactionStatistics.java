/*
 * Turns rows of the UserTransaction table into statistics for charts and lists: totals per month,
 * totals per day over a range, and ranked totals per category. Each query builds a where clause
 * from its filters and runs it through rawQuery on the SQLiteDatabase passed in. The filters are
 * transaction type, account key, category, project, budget flag, hidden flag and a datePosted
 * range in seconds. count(*) and sum(nBaseAmount) are copied into MonthStat, DailyExpense or
 * RankedItem objects. Monthly loaders step a Calendar one month at a time and run one single-row
 * aggregate per month; daily loaders run one grouped query and then walk the range day by day, so
 * days without rows appear with zero totals. The two ranking methods fold subcategory totals into
 * their parents before sorting.
 */
package bravevex.lonicera.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.model.RankedItem;
import bravevex.lonicera.model.DailyExpense;
import bravevex.lonicera.model.MonthStat;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.YearMonth;
import bravevex.lonicera.util2.DateUtils;

/**
 * Holds only static methods and no fields, so calls share nothing but the database handed to each
 * one, and every cursor opened is closed before its method returns normally.
 */
public class TransactionStatistics {

    /**
     * Returns one MonthStat per month step, counting all non-transfer, non-hidden rows, limited to
     * accountId when it is positive. Steps start at the month start given by year, month and
     * monthStartingDay and stop before endTime. Calendar.add keeps the day of month: starting on
     * 15 March with an end on 1 June gives steps on 15 March, 15 April and 15 May, so three
     * entries; 15 June fails the strict less-than test.
     */
    public static List<MonthStat> loadMonthlyAccountSummaries(SQLiteDatabase db, long accountId, int year, int month, int monthStartingDay) {
        long beginTime = DateUtils.getMonthDayStartMillis(year, month, monthStartingDay);
        long endTime = DateUtils.getEndMillisOfMonthDay(year, month, monthStartingDay);
        List<MonthStat> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(beginTime);

        while (calendar.getTimeInMillis() < endTime) {
            // Only year and month are taken from the step's instant; queryNonTransferMonthSummary
            // recomputes that month's own bounds from them together with monthStartingDay.
            YearMonth yearMonth = new YearMonth(calendar.getTimeInMillis());
            result.add(queryNonTransferMonthSummary(db, accountId, yearMonth.year, yearMonth.month, monthStartingDay));
            // Calendar.add clamps to the month's length, so a walk started on 31 January continues
            // from 28 or 29 February and stays on that day for later steps.
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }

    /**
     * condition is pasted straight after "where", so it must start with a space and form a
     * complete SQL expression; callers in this class begin it with " type=". The result has one
     * DailyExpense per day from beginTime to endTime inclusive.
     */
    public static List<DailyExpense> loadDailySummariesByWhere(SQLiteDatabase db, String condition, long beginTime, long endTime) {

        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,nDay from UserTransaction where" +
                condition +
                " group by nYear,nMonth,nDay";

        Cursor cursor = db.rawQuery(sql, null);

        // Keyed by CalendarDate so the day walk below can find a grouped row by year, month and
        // day; a row is used only when the CalendarDate built here equals the one built from the
        // walk's instant.
        Map<CalendarDate, DailyExpense> map = new HashMap<>();
        // A null cursor is handled like an empty result, leaving every day of the walk at zero.
        while (cursor != null && cursor.moveToNext()) {
            DailyExpense stat = new DailyExpense();
            stat.amount = (cursor.getDouble(cursor.getColumnIndex("amount")));
            stat.count = (cursor.getInt(cursor.getColumnIndex("numTransactions")));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.day = cursor.getInt(cursor.getColumnIndex("nDay"));
            map.put(new CalendarDate(stat.year, stat.month, stat.day), stat);
        }
        // Closed before the day walk because every needed value has already been copied into the
        // map.
        if (cursor != null) {
            cursor.close();
        }

        // One entry per day of the range, days without transactions get zero totals
        List<DailyExpense> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(beginTime);
        // The bound is inclusive and the walk keeps beginTime's time of day. With beginTime at
        // 00:00 on 1 March, endTime at 23:59 on 3 March and rows only on 2 March, the list is:
        // zero, the 2 March row, zero. Grouped rows for dates the walk never reaches are dropped.
        while (calendar.getTimeInMillis() <= endTime) {
            CalendarDate date = new CalendarDate(calendar.getTimeInMillis());
            DailyExpense stat = map.get(date);
            if (stat == null) {
                stat = new DailyExpense(date.year, date.month, date.day);
                stat.count = (0);
                stat.amount = (0);
            }
            result.add(stat);
            calendar.add(Calendar.DATE, 1);
        }

        return result;
    }

    /**
     * Per-month totals of one type for one category, stepping months as
     * loadMonthlyAccountSummaries does. queryCategoryMonthSummary counts the category together
     * with rows whose nParentCategoryId equals it, and skips hidden rows.
     */
    public static List<MonthStat> loadMonthlyCategoryTotals(SQLiteDatabase db,
                                                            TransactionType type,
                                                            long categoryId,
                                                            int year, int month, int monthStartingDay) {
        // Checked here because queryCategoryMonthSummary reads type.code without a check of its
        // own.
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }
        long beginTime = DateUtils.getMonthDayStartMillis(year, month, monthStartingDay);
        long endTime = DateUtils.getEndMillisOfMonthDay(year, month, monthStartingDay);
        List<MonthStat> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(beginTime);

        while (calendar.getTimeInMillis() < endTime) {
            YearMonth yearMonth = new YearMonth(calendar.getTimeInMillis());
            result.add(queryCategoryMonthSummary(db, type, categoryId, yearMonth.year, yearMonth.month, monthStartingDay));
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }

    /**
     * Unlike the other monthly loaders, this takes the range as beginTime and endTime directly.
     * Each step's bounds are still recomputed from year, month and monthStartingDay inside
     * queryAccountCategoryMonthSummary, so beginTime only decides which months are visited. The
     * remaining filters pass through unchanged to every month's query. When beginTime is not
     * before endTime the list is empty and type is not checked at all.
     */
    public static List<MonthStat> queryMonthlyCategorySummary(SQLiteDatabase db, TransactionType type,
                                                              long key,
                                                              long beginTime, long endTime,
                                                              int monthStartingDay, long categoryId,
                                                              boolean includeSubcategories, boolean included) {

        List<MonthStat> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(beginTime);

        while (calendar.getTimeInMillis() < endTime) {
            YearMonth yearMonth = new YearMonth(calendar.getTimeInMillis());
            result.add(queryAccountCategoryMonthSummary(db, type, key, yearMonth.year, yearMonth.month,
                    monthStartingDay, categoryId, includeSubcategories, included));
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }

    /**
     * Per-day totals of one type between beginTime and endTime, using the same account, category
     * and budget filters as queryAccountCategoryMonthSummary. The clause is handed to
     * loadDailySummariesByWhere for the zero-filled day walk. No nIsHidden condition is added, so
     * rows of every nIsHidden value are summed.
     */
    public static List<DailyExpense> loadDailyCategorySummaries(SQLiteDatabase db, TransactionType type,
                                                                long key,
                                                                long beginTime, long endTime,
                                                                long categoryId,
                                                                boolean includeSubcategories, boolean included) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }

        StringBuilder sb = new StringBuilder();
        // The leading space matters because loadDailySummariesByWhere appends this clause directly
        // after "where".
        sb.append(" type=" + type.code);

        // A key of zero or less adds no account condition. Expense and income rows match on
        // accountId, transfer rows match when the key is on either side, and any other type gets
        // no account filter.
        if (key > 0) {
            if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                sb.append(" and accountId=" + String.valueOf(key));
            } else if (type == TransactionType.TRANSFER) {
                sb.append(" and (outAccountId=" + String.valueOf(key) + " or inAccountId=" + String.valueOf(key) + ")");
            }
        }

        // datePosted is compared in seconds; integer division drops the milliseconds. An endTime
        // of 86,399,999 ms becomes 86,399 s, and a row posted in that second still passes the <=
        // test.
        sb.append(" and datePosted>=" + String.valueOf(beginTime / 1000));
        sb.append(" and datePosted<=" + String.valueOf(endTime / 1000));

        // With includeSubcategories, categoryId 5 gives " and (categoryId=5 or
        // nParentCategoryId=5)"; without it only categoryId=5 sits inside the parentheses. The
        // parentheses stop the or from loosening the earlier and terms.
        if (categoryId > 0) {
            sb.append(" and (");
            sb.append("categoryId=" + categoryId);
            if (includeSubcategories) {
                sb.append(" or nParentCategoryId=" + categoryId);
            }
            sb.append(")");
        }
        // included false keeps only rows with notIncludedInBudget=0; included true adds no budget
        // condition.
        if (!included) {
            sb.append(" and notIncludedInBudget=0");
        }

        return loadDailySummariesByWhere(db, sb.toString(), beginTime, endTime);
    }

    /**
     * Totals of one type per category between beginTime and endTime, skipping hidden rows, with
     * subcategory totals folded into their parents and the list sorted for display. Subcategory
     * entries stay in the list when includeSubcategories is true and are removed otherwise.
     */
    public static List<RankedItem> loadCategoryStats(SQLiteDatabase db, TransactionType type,
                                                       long key,
                                                       long beginTime, long endTime,
                                                       boolean includeSubcategories) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" type=" + type.code);
        sb.append(" and nIsHidden=0");
        // The (int) cast narrows the second count to an int before it becomes text.
        sb.append(" and datePosted>=" + String.valueOf((int) (beginTime / 1000)));
        sb.append(" and datePosted<=" + String.valueOf((int) (endTime / 1000)));

        if (key > 0) {
            if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                sb.append(" and accountId=" + String.valueOf(key));
            } else if (type == TransactionType.TRANSFER) {
                sb.append(" and (outAccountId=" + String.valueOf(key) + " or inAccountId=" + String.valueOf(key) + ")");
            }
        }

        // Rows are grouped by categoryId alone. nYear and nMonth are bare columns, which SQLite
        // takes from one row of each group, so they carry the date of some row of that category,
        // not a range.
        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from UserTransaction where" +
                sb.toString() +
                " group by categoryId";

        Cursor cursor = db.rawQuery(sql, null);

        List<RankedItem> result = new ArrayList<>();
        // Index from categoryId to its entry, built during the read so addSubcategoriesToParents
        // can find a parent wherever its row falls in cursor order.
        LongSparseArray<RankedItem> byCategoryId = new LongSparseArray<>();
        while (cursor != null && cursor.moveToNext()) {
            RankedItem stat = new RankedItem();
            stat.type = type;
            stat.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            stat.categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
            stat.parentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
            stat.parentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            result.add(stat);
            byCategoryId.put(stat.categoryId, stat);
        }

        // Must run before sorting, because the comparator reads the folded parent totals and the
        // parentAmount values this call sets.
        addSubcategoriesToParents(result, byCategoryId, includeSubcategories);

        if (cursor != null) {
            cursor.close();
        }

        // Hierarchy rules decide first; only pairs they leave unrelated fall through to the amount
        // rules below.
        Collections.sort(result, new Comparator<RankedItem>() {
            @Override
            public int compare(RankedItem first, RankedItem second) {
                Integer hierarchyOrder = compareWithinHierarchy(first, second);
                if (hierarchyOrder != null) {
                    return hierarchyOrder;
                }
                // Expenses: smallest (most negative) total first
                if (type == TransactionType.EXPENSE) {
                    // Expense totals are compared as signed values, smallest first. Taking the
                    // minimum with parentAmount lets a subcategory rank by its parent's bigger
                    // spend. A subcategory at -30 with parentAmount -100 sorts by -100, ahead of
                    // an unrelated category ranked at -80.
                    double min = Math.min(first.amount, first.parentAmount);
                    double min1 = Math.min(second.amount, second.parentAmount);
                    if (min > min1) {
                        return 1;
                    }
                    if (min < min1) {
                        return -1;
                    }
                    return 0;
                }
                // Every type other than expense ranks by absolute size, largest first.
                return compareByMagnitude(first, second);
            }
        });
        return result;
    }

    /**
     * Same folding and ordering as loadCategoryStats, but filtered on one projectId and with no
     * date range. Every type, expenses included, is ranked by compareByMagnitude, so larger
     * absolute totals come first whatever their sign.
     */
    public static List<RankedItem> loadProjectCategoryStats(SQLiteDatabase db, TransactionType type,
                                                              long key, long projectId,
                                                              boolean includeSubcategories) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" type=" + type.code);
        sb.append(" and nIsHidden=0");
        // projectId is added unconditionally, so a value of zero or less matches rows stored with
        // that same value instead of lifting the filter.
        sb.append(" and projectId=" + projectId);

        if (key > 0) {
            if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                sb.append(" and accountId=" + String.valueOf(key));
            } else if (type == TransactionType.TRANSFER) {
                sb.append(" and (outAccountId=" + String.valueOf(key) + " or inAccountId=" + String.valueOf(key) + ")");
            }
        }

        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from UserTransaction where" +
                sb.toString() +
                " group by categoryId";

        Cursor cursor = db.rawQuery(sql, null);

        List<RankedItem> result = new ArrayList<>();
        LongSparseArray<RankedItem> byCategoryId = new LongSparseArray<>();
        while (cursor != null && cursor.moveToNext()) {
            RankedItem stat = new RankedItem();
            stat.type = type;
            stat.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            stat.categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
            stat.parentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
            stat.parentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            result.add(stat);
            byCategoryId.put(stat.categoryId, stat);
        }

        // Runs while byCategoryId still indexes every row's entry; it may also append parent
        // entries that had no rows of their own.
        addSubcategoriesToParents(result, byCategoryId, includeSubcategories);

        if (cursor != null) {
            cursor.close();
        }

        Collections.sort(result, new Comparator<RankedItem>() {
            @Override
            public int compare(RankedItem first, RankedItem second) {
                Integer hierarchyOrder = compareWithinHierarchy(first, second);
                if (hierarchyOrder != null) {
                    return hierarchyOrder;
                }
                return compareByMagnitude(first, second);
            }
        });
        return result;
    }

    // Adds each subcategory's totals to its parent (creating the parent entry if missing),
    // then either drops the subcategories or records the parent's total on them.
    private static void addSubcategoriesToParents(List<RankedItem> result, LongSparseArray<RankedItem> byCategoryId,
                                                  boolean includeSubcategories) {
        // result.size() is read again on each pass, so parents appended inside the loop are
        // visited too; they carry parentCategoryId -1 and are skipped. Parent 5 at -50 with 2 rows
        // and its child 7 at -30 with 1 row leave parent 5 at -80 with count 3.
        for (int i = 0; i < result.size(); i++) {
            RankedItem stat = result.get(i);
            if (stat.parentCategoryId > 0) {
                // byCategoryId was filled from the whole cursor before this runs, so a parent is
                // found even when its row came after the child's.
                RankedItem parent = byCategoryId.get(stat.parentCategoryId);
                if (parent != null) {
                    parent.amount += stat.amount;
                    parent.count += stat.count;
                } else {
                    // A parent with no rows starts from this first child's totals, year and month.
                    // Registering it in byCategoryId lets later children of the same parent add to
                    // it instead of creating a second entry.
                    parent = new RankedItem();
                    parent.categoryId = stat.parentCategoryId;
                    parent.categoryName = stat.parentCategoryName;
                    parent.parentCategoryId = -1;
                    parent.parentCategoryName = null;
                    parent.amount = stat.amount;
                    parent.year = stat.year;
                    parent.month = stat.month;
                    parent.count = stat.count;
                    result.add(parent);
                    byCategoryId.put(parent.categoryId, parent);
                }
                // subcategoryCount ends as the number of child entries found for the parent,
                // counted only when subcategories stay in the list.
                if (includeSubcategories) {
                    parent.hasSubcategories = true;
                    parent.subcategoryCount++;
                }
            }
        }
        // Runs only after all folding is done, so parentAmount receives each parent's final total
        // rather than a partial one.
        for (int i = 0; i < result.size(); i++) {
            RankedItem stat = result.get(i);
            if (stat.parentCategoryId > 0) {
                if (!includeSubcategories) {
                    // Removing at i shifts later entries left by one; the i-- that follows stops
                    // the next entry from being skipped.
                    result.remove(i);
                    i--;
                } else {
                    RankedItem parent = byCategoryId.get(stat.parentCategoryId);
                    if (parent != null) {
                        stat.parentAmount = parent.amount;
                    }
                }
            }
        }
    }

    // Parent before its subcategories, siblings by absolute amount; null when not related.
    private static Integer compareWithinHierarchy(RankedItem first, RankedItem second) {
        // Entries whose categoryId is zero or less are not ordered by hierarchy and fall through
        // to the caller's amount rules.
        if (first.categoryId > 0 && second.categoryId > 0) {
            // first is second's parent, so it goes first; the next test covers the reverse case.
            if (first.categoryId == second.parentCategoryId) {
                return -1;
            }
            if (first.parentCategoryId == second.categoryId) {
                return 1;
            }
            // Siblings under the same positive parent: the larger absolute amount comes first, so
            // children at -40 and -25 order as -40 then -25. Requiring a positive parent keeps
            // top-level entries that share a parent id of zero or -1 from being treated as
            // siblings.
            if (first.parentCategoryId > 0 && first.parentCategoryId == second.parentCategoryId) {
                if (Math.abs(first.amount) > Math.abs(second.amount)) {
                    return -1;
                }
                if (Math.abs(first.amount) < Math.abs(second.amount)) {
                    return 1;
                }
                return 0;
            }
        }
        return null;
    }

    /**
     * Ranks by the larger of absolute amount and absolute parentAmount, largest first, so a
     * subcategory sorts near its parent's level. A child of 20 whose parentAmount is 100 comes
     * before an unrelated category of 60.
     */
    private static int compareByMagnitude(RankedItem first, RankedItem second) {
        double max = Math.max(Math.abs(first.amount), Math.abs(first.parentAmount));
        double max1 = Math.max(Math.abs(second.amount), Math.abs(second.parentAmount));
        if (max > max1) {
            return -1;
        }
        if (max < max1) {
            return 1;
        }
        return 0;
    }

    /**
     * Count and sum for one month and one type, with optional account, category (plus
     * subcategories) and budget filters. Bounds come from getDayStartMillis and getEndOfMonthDay
     * for year, month and startingDay.
     */
    private static MonthStat queryAccountCategoryMonthSummary(SQLiteDatabase db,
                                                              TransactionType type, long key,
                                                              int year, int month, int startingDay,
                                                              long categoryId, boolean includeSubcategories, boolean included) {

        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }

        long startMillis = DateUtils.getDayStartMillis(year, month, startingDay);
        long endMillis = DateUtils.getEndOfMonthDay(year, month, startingDay);
        StringBuilder sb = new StringBuilder();
        sb.append(" type=" + type.code);

        if (key > 0) {
            if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                sb.append(" and accountId=" + String.valueOf(key));
            } else if (type == TransactionType.TRANSFER) {
                sb.append(" and (outAccountId=" + String.valueOf(key) + " or inAccountId=" + String.valueOf(key) + ")");
            }
        }

        // Both bounds are inclusive and in seconds, matching the daily loaders.
        sb.append(" and datePosted>=" + String.valueOf(startMillis / 1000));
        sb.append(" and datePosted<=" + String.valueOf(endMillis / 1000));

        if (categoryId > 0) {
            sb.append(" and (");
            sb.append("categoryId=" + categoryId);
            if (includeSubcategories) {
                sb.append(" or nParentCategoryId=" + categoryId);
            }
            sb.append(")");
        }
        if (!included) {
            sb.append(" and notIncludedInBudget=0");
        }

        // Without group by, the aggregate yields one row even when nothing matches, with count 0;
        // the else branch covers a null cursor or a missing row.
        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount from UserTransaction where" +
                sb.toString();
        Cursor cursor = db.rawQuery(sql, null);
        MonthStat result = new MonthStat();
        // year and month come from the arguments, not from rows, so an empty month is still
        // labelled.
        result.year = year;
        result.month = month;
        if (cursor != null && cursor.moveToNext()) {
            result.amount = (cursor.getDouble(cursor.getColumnIndex("amount")));
            result.count = (cursor.getInt(cursor.getColumnIndex("numTransactions")));
        } else {
            result.count = (0);
            result.amount = (0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Zero-filled per-day totals of non-transfer, non-hidden rows for the month given by year,
     * month and monthStartingDay, optionally limited to one accountId. It reads and fills like
     * loadDailySummariesByWhere but builds its own bounds and where clause.
     */
    public static List<DailyExpense> loadDailyAccountSummaries(SQLiteDatabase db, long accountId, int year, int month, int monthStartingDay) {

        long beginTime = DateUtils.getDayStartMillis(year, month, monthStartingDay);
        long endTime = DateUtils.getEndOfMonthDay(year, month, monthStartingDay);

        StringBuilder sb = new StringBuilder();
        // Filtering by type code rather than listing types means every non-transfer type is summed
        // together into one signed amount per day.
        sb.append(" type!=" + TransactionType.TRANSFER.code);
        sb.append(" and nIsHidden=" + 0);
        sb.append(" and datePosted>=" + (int) (beginTime / 1000));
        sb.append(" and datePosted<=" + (int) (endTime / 1000));

        if (accountId > 0) {
            sb.append(" and accountId=" + String.valueOf(accountId));
        }

        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,nDay from UserTransaction where" +
                sb.toString() +
                " group by nYear,nMonth,nDay";

        Cursor cursor = db.rawQuery(sql, null);

        Map<CalendarDate, DailyExpense> map = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            DailyExpense stat = new DailyExpense();
            stat.amount = (cursor.getDouble(cursor.getColumnIndex("amount")));
            stat.count = (cursor.getInt(cursor.getColumnIndex("numTransactions")));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.day = cursor.getInt(cursor.getColumnIndex("nDay"));
            map.put(new CalendarDate(stat.year, stat.month, stat.day), stat);
        }
        if (cursor != null) {
            cursor.close();
        }

        List<DailyExpense> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(beginTime);
        // Inclusive end as in loadDailySummariesByWhere; days with no grouped row get zero count
        // and amount.
        while (calendar.getTimeInMillis() <= endTime) {
            CalendarDate date = new CalendarDate(calendar.getTimeInMillis());
            DailyExpense stat = map.get(date);
            if (stat == null) {
                stat = new DailyExpense(date.year, date.month, date.day);
                stat.count = (0);
                stat.amount = (0);
            }
            result.add(stat);
            calendar.add(Calendar.DATE, 1);
        }

        return result;
    }

    /**
     * Per-month totals of one type, stepping months as loadMonthlyAccountSummaries does and
     * querying each one through queryTypeMonthSummary, whose comment gives the rules for type and
     * key.
     */
    public static List<MonthStat> loadMonthlySummaries(SQLiteDatabase db,
                                                       TransactionType type,
                                                       long key,
                                                       int year, int month, int monthStartingDay) {

        long beginTime = DateUtils.getMonthDayStartMillis(year, month, monthStartingDay);
        long endTime = DateUtils.getEndMillisOfMonthDay(year, month, monthStartingDay);
        List<MonthStat> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(beginTime);

        while (calendar.getTimeInMillis() < endTime) {
            YearMonth yearMonth = new YearMonth(calendar.getTimeInMillis());
            result.add(queryTypeMonthSummary(db, type, key, yearMonth.year, yearMonth.month, monthStartingDay));
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }

    /**
     * Zero-filled per-day totals of one non-hidden type for one month. The key is matched against
     * accountId for expense and income, and against either side for transfers.
     */
    public static List<DailyExpense> loadDailyTypeSummaries(SQLiteDatabase db, TransactionType type,
                                                            long key,
                                                            int year, int month, int monthStartingDay) {

        long startMillis = DateUtils.getDayStartMillis(year, month, monthStartingDay);
        long endMillis = DateUtils.getEndOfMonthDay(year, month, monthStartingDay);
        // The DateUtils bounds are computed before this check, but a null type is still rejected
        // before any query runs.
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" type=" + type.code);
        sb.append(" and nIsHidden=0");
        sb.append(" and datePosted>=" + (int) (startMillis / 1000));
        sb.append(" and datePosted<=" + (int) (endMillis / 1000));

        if (key > 0) {
            if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                sb.append(" and accountId=" + String.valueOf(key));
            } else if (type == TransactionType.TRANSFER) {
                sb.append(" and (outAccountId=" + String.valueOf(key) + " or inAccountId=" + String.valueOf(key) + ")");
            }
        }

        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,nDay from UserTransaction where" +
                sb.toString() +
                " group by nYear,nMonth,nDay";

        Cursor cursor = db.rawQuery(sql, null);

        Map<CalendarDate, DailyExpense> map = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            DailyExpense stat = new DailyExpense();
            stat.amount = (cursor.getDouble(cursor.getColumnIndex("amount")));
            stat.count = (cursor.getInt(cursor.getColumnIndex("numTransactions")));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.day = cursor.getInt(cursor.getColumnIndex("nDay"));
            map.put(new CalendarDate(stat.year, stat.month, stat.day), stat);
        }
        if (cursor != null) {
            cursor.close();
        }

        List<DailyExpense> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);
        // Walks from startMillis to endMillis inclusive, one day per step; a day missing from map
        // gets a fresh DailyExpense with zero count and amount.
        while (calendar.getTimeInMillis() <= endMillis) {
            CalendarDate date = new CalendarDate(calendar.getTimeInMillis());
            DailyExpense stat = map.get(date);
            if (stat == null) {
                stat = new DailyExpense(date.year, date.month, date.day);
                stat.count = (0);
                stat.amount = (0);
            }
            result.add(stat);
            calendar.add(Calendar.DATE, 1);
        }

        return result;
    }

    /**
     * Count and sum for one month over all non-transfer, non-hidden rows, optionally for one
     * accountId; called once per step by loadMonthlyAccountSummaries.
     */
    private static MonthStat queryNonTransferMonthSummary(SQLiteDatabase db, long accountId, int year, int month, int startingDay) {
        long startMillis = DateUtils.getDayStartMillis(year, month, startingDay);
        long endMillis = DateUtils.getEndOfMonthDay(year, month, startingDay);
        StringBuilder sb = new StringBuilder();
        sb.append(" type!=" + TransactionType.TRANSFER.code);
        sb.append(" and nIsHidden=0");
        sb.append(" and datePosted>=" + (int) (startMillis / 1000));
        sb.append(" and datePosted<=" + (int) (endMillis / 1000));
        if (accountId > 0) {
            sb.append(" and accountId=" + String.valueOf(accountId));
        }
        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount from UserTransaction where" +
                sb.toString();
        Cursor cursor = db.rawQuery(sql, null);
        MonthStat stat = new MonthStat();
        stat.year = year;
        stat.month = month;
        // An aggregate without group by returns one row, so this branch runs whenever a cursor
        // comes back; the else covers a null cursor.
        if (cursor != null && cursor.moveToNext()) {
            stat.amount = (cursor.getDouble(cursor.getColumnIndex("amount")));
            stat.count = (cursor.getInt(cursor.getColumnIndex("numTransactions")));
        } else {
            stat.count = (0);
            stat.amount = (0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return stat;
    }

    /**
     * type is read without a null check; loadMonthlyCategoryTotals rejects null before calling.
     */
    private static MonthStat queryCategoryMonthSummary(SQLiteDatabase db, TransactionType type, long categoryId, int year, int month, int startingDay) {
        long startMillis = DateUtils.getDayStartMillis(year, month, startingDay);
        long endMillis = DateUtils.getEndOfMonthDay(year, month, startingDay);
        StringBuilder sb = new StringBuilder();
        sb.append(" type=" + type.code);
        sb.append(" and nIsHidden=0");
        sb.append(" and datePosted>=" + (int) (startMillis / 1000));
        sb.append(" and datePosted<=" + (int) (endMillis / 1000));
        // A positive categoryId here includes its direct subcategories through nParentCategoryId,
        // with no option to leave them out; zero or less selects rows whose categoryId is zero or
        // less.
        if (categoryId > 0) {
            sb.append(" and (categoryId=" + categoryId + " or nParentCategoryId=" + categoryId + ")");
        } else {
            sb.append(" and categoryId<=0");
        }
        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount from UserTransaction where" +
                sb.toString();
        Cursor cursor = db.rawQuery(sql, null);
        MonthStat stat = new MonthStat();
        stat.year = year;
        stat.month = month;
        if (cursor != null && cursor.moveToNext()) {
            stat.amount = (cursor.getDouble(cursor.getColumnIndex("amount")));
            stat.count = (cursor.getInt(cursor.getColumnIndex("numTransactions")));
        } else {
            stat.count = (0);
            stat.amount = (0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return stat;
    }

    /**
     * type must not be null. key filters outAccountId or inAccountId for transfers and accountId
     * for every other type.
     */
    private static MonthStat queryTypeMonthSummary(SQLiteDatabase db, TransactionType type, long key, int year, int month, int startingDay) {
        long startMillis = DateUtils.getDayStartMillis(year, month, startingDay);
        long endMillis = DateUtils.getEndOfMonthDay(year, month, startingDay);
        StringBuilder sb = new StringBuilder();
        sb.append(" type=" + type.code);
        sb.append(" and nIsHidden=0");
        sb.append(" and datePosted>=" + (int) (startMillis / 1000));
        sb.append(" and datePosted<=" + (int) (endMillis / 1000));

        // args stays null unless the transfer branch adds two ? placeholders; the array must hold
        // one value per placeholder, in order.
        String[] args = null;
        if (key > 0) {
            if (type == TransactionType.TRANSFER) {
                sb.append(" and (outAccountId=? or inAccountId=?)");
                args = new String[]{String.valueOf(key), String.valueOf(key)};
            } else {
                // Every non-transfer type matches on accountId here, while the other loaders add
                // an account filter only for expense and income.
                sb.append(" and accountId=" + String.valueOf(key));
            }
        }

        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount from UserTransaction where" +
                sb.toString();
        Cursor cursor = db.rawQuery(sql, args);
        MonthStat stat = new MonthStat();
        stat.year = year;
        stat.month = month;
        if (cursor != null && cursor.moveToNext()) {
            stat.amount = (cursor.getDouble(cursor.getColumnIndex("amount")));
            stat.count = (cursor.getInt(cursor.getColumnIndex("numTransactions")));
        } else {
            stat.count = (0);
            stat.amount = (0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return stat;
    }
}
