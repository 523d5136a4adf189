/*
 * Reads and writes rows of the SQLite "Budget" table as Budget objects and derives monthly totals
 * from them. Queries that return budgets go through readFirst, readList or getBudgetMap, which map
 * each row with readBudget and close the cursor. Inserts and updates go through toContentValues,
 * the mirror of readBudget, so a column added to one must be added to the other. The visibility
 * column works as a soft-delete flag: hideBudget marks a row invisible and most reads filter to
 * the visible code. getBudgetTree orders and nests a month's budgets and sumLeftAmount builds on
 * it, while getSummary and getSummaryByScope total amounts from getBudgets.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.BudgetProgress;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.RandomIdGenerator;

/**
 * 预算DAO类
 */
public class BudgetDao {
    /**
     * Returns the first row as a Budget, or null when the cursor is null or empty; the cursor is
     * closed on every non-null path, so callers must not reuse it.
     */
    private static Budget readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        Budget budget = readBudget(cursor);
        cursor.close();
        return budget;
    }

    /**
     * Returns null only for a null cursor; an empty result gives an empty list, which is why
     * callers check both null and isEmpty. The cursor is consumed and closed.
     */
    public static List<Budget> readList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<Budget> result = new ArrayList<Budget>();
        while (cursor.moveToNext()) {
            result.add(readBudget(cursor));
        }
        cursor.close();
        return result;
    }


    /**
     * Maps the current row by column name; getColumnIndex returns -1 for a missing column, so the
     * cursor must carry every column read here, which the null-projection queries in this class
     * provide. Field names differ from column names (timestamp comes from nParentCategoryId,
     * cycleDay from nOrderNumber), and toContentValues uses the same pairing. Integer flags read
     * as true only when exactly 1.
     */
    private static Budget readBudget(Cursor cursor) {
        Budget budget = new Budget();
        budget.id = cursor.getLong(cursor.getColumnIndex("id"));
        budget.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
        budget.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        budget.timestamp = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
        budget.categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
        budget.parentName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
        budget.cycleDay = cursor.getInt(cursor.getColumnIndex("nOrderNumber"));
        budget.spent = cursor.getDouble(cursor.getColumnIndex("nUsedAmount"));
        budget.remaining = cursor.getDouble(cursor.getColumnIndex("nLeftAmount"));
        budget.dailyAverage = cursor.getDouble(cursor.getColumnIndex("nUsedRatio"));
        budget.hidden = cursor.getInt(cursor.getColumnIndex("nHasParentBudget")) == 1;
        budget.recurring = cursor.getInt(cursor.getColumnIndex("nCategoryIsDeprecated")) == 1;
        budget.state = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("nCategoryVisibility")));
        budget.year = cursor.getInt(cursor.getColumnIndex("year"));
        budget.month = cursor.getInt(cursor.getColumnIndex("month"));
        budget.monthStartTime = cursor.getLong(cursor.getColumnIndex("nStartTime"));
        budget.monthEndTime = cursor.getLong(cursor.getColumnIndex("nEndTime"));
        budget.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        budget.alert = cursor.getInt(cursor.getColumnIndex("autoTransferToNext")) == 1;
        budget.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        return budget;
    }

    /**
     * Writes every column including id, so updateBudget also rewrites id with its current value.
     * Booleans become 1 or 0 to match readBudget.
     */
    private static ContentValues toContentValues(Budget budget) {
        ContentValues values = new ContentValues();
        values.put("id", budget.id);
        values.put("categoryId", budget.categoryId);
        values.put("amount", budget.amount);
        values.put("nParentCategoryId", budget.timestamp);
        values.put("nCategoryName", budget.categoryName);
        values.put("nParentCategoryName", budget.parentName);
        values.put("nOrderNumber", budget.cycleDay);
        values.put("nUsedAmount", budget.spent);
        values.put("nLeftAmount", budget.remaining);
        values.put("nUsedRatio", budget.dailyAverage);
        values.put("nHasParentBudget", budget.hidden ? 1 : 0);
        values.put("nCategoryIsDeprecated", budget.recurring ? 1 : 0);
        // A null state is replaced by VISIBLE on the passed object itself, not just in the values.
        if (budget.state == null) {
            budget.state = Visibility.VISIBLE;
        }
        values.put("nCategoryVisibility", budget.state.code);
        values.put("year", budget.year);
        values.put("month", budget.month);
        values.put("nStartTime", budget.monthStartTime);
        values.put("nEndTime", budget.monthEndTime);
        values.put("createTime", budget.createTime);
        values.put("autoTransferToNext", budget.alert ? 1 : 0);
        values.put("visibility", budget.visibility.code);
        return values;
    }

    public static void insertBudget(SQLiteDatabase db, Budget budget) {
        ContentValues values = toContentValues(budget);
        db.insert("Budget", null, values);
    }

    public static void updateBudget(SQLiteDatabase db, Budget budget) {
        ContentValues values = toContentValues(budget);
        db.update("Budget", values, "id=?", new String[]{String.valueOf(budget.id)});
    }

    public static Budget getBudgetById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Budget", null, "id=?", new String[]{String.valueOf(id)}, null,
                null, null);
        return readFirst(cursor);
    }

    /**
     * Soft delete: the row stays, but the visibility-filtered queries here stop returning it;
     * getBudgetById, count and generateId still see it.
     */
    public static void hideBudget(SQLiteDatabase db, long id) {
        ContentValues values = new ContentValues();
        values.put("visibility", Visibility.INVISIBLE.code);
        db.update("Budget", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes only rows with the visible code; rows marked invisible by hideBudget remain.
     */
    public static void delete(SQLiteDatabase db) {
        db.delete("Budget", "visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)});
    }

    /**
     * Deletes matching rows whatever their visibility.
     */
    public static void deleteBudget(SQLiteDatabase db, int year, int month, long categoryId) {
        db.delete("Budget", "year=? and month=? and categoryId=?",
                new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(categoryId)});
    }

    /**
     * Returns the month's visible budgets ordered by nOrderNumber, or null when there are none.
     * With showChildren false only rows whose nParentCategoryId (the timestamp field) is zero or
     * less are fetched and returned as they are.
     */
    public static List<Budget> getBudgetTree(SQLiteDatabase db, int year,
                                             int month, boolean showChildren) {
        StringBuilder whereBuilder = new StringBuilder();
        // Values are concatenated rather than bound; year and month are ints, so the clause stays
        // a plain numeric comparison.
        whereBuilder.append("visibility=" + Visibility.VISIBLE.code);
        whereBuilder.append(" and year=" + year);
        whereBuilder.append(" and month=" + month);

        if (!showChildren) {
            whereBuilder.append(" and nParentCategoryId<=0");
        }

        Cursor cursor = db.query("Budget", null, whereBuilder.toString(), null,
                null, null, "nOrderNumber asc");
        List<Budget> allBudgets = readList(cursor);

        if (allBudgets == null || allBudgets.isEmpty()) {
            return null;
        }

        if (!showChildren) {
            return allBudgets;
        }

        // LinkedHashMap keeps roots in query order so the flattened result follows nOrderNumber; a
        // repeated categoryId replaces the earlier list but keeps its first position.
        Map<Long, List<Budget>> treeBudgets = new LinkedHashMap<Long, List<Budget>>();

        for (int i = 0; i < allBudgets.size(); i++) {
            Budget budget = allBudgets.get(i);
            // A row becomes a root when it has no parent, has a non-positive categoryId, or is not
            // hidden.
            if (budget.timestamp <= 0 || budget.categoryId <= 0 || !budget.hidden) {
                List<Budget> list = new ArrayList<Budget>();
                list.add(budget);
                treeBudgets.put(budget.categoryId, list);
            }
        }

        // Appends each row with a positive timestamp to the root whose categoryId equals it; rows
        // with no such root are dropped. Example: A(category 1, timestamp 0) then B(category 2,
        // timestamp 1, hidden) gives [A, B]; if B is not hidden it is also its own root, giving
        // [A, B, B].
        for (int i = 0; i < allBudgets.size(); i++) {
            Budget budget = allBudgets.get(i);
            if (budget.timestamp <= 0) {
                continue;
            }

            List<Budget> list = treeBudgets.get(budget.timestamp);
            if (list == null) {
                continue;
            }

            list.add(budget);
        }

        // Empty when every fetched row is a hidden row with a positive parent and category.
        if (treeBudgets.isEmpty()) {
            return null;
        }

        List<Budget> result = new ArrayList<Budget>();
        for (List<Budget> values : treeBudgets.values()) {
            result.addAll(values);
        }
        return result;
    }

    /**
     * First visible row for the month and category, or null when none exists.
     */
    public static Budget getBudget(SQLiteDatabase db, int year,
                                   int month, long categoryId) {
        Cursor cursor = db.query("Budget", null, "year=? and month=? and categoryId=? and visibility=?",
                new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(categoryId),
                        String.valueOf(Visibility.VISIBLE.code)}, null, null, null);
        return readFirst(cursor);
    }

    /**
     * Adds the amounts of the month's counted budgets into extra; with no budgets the fresh
     * BudgetProgress is returned unchanged. Example: amounts 100 (top-level), 30 (hidden child),
     * 20 (non-hidden child) give extra 120 and hasExtra true.
     */
    public static BudgetProgress getSummary(SQLiteDatabase db, int year, int month) {
        BudgetProgress progress = new BudgetProgress();

        List<Budget> budgets = getBudgets(db, year, month);
        if (budgets == null || budgets.isEmpty()) {
            return progress;
        }

        for (int i = 0; i < budgets.size(); i++) {
            Budget budget = budgets.get(i);
            // Rows with a non-positive categoryId are the ones sumLeftAmount treats as the overall
            // total, so they are left out here.
            if (budget.categoryId <= 0) {
                continue;
            }

            if (budget.timestamp <= 0 || !budget.hidden) {
                progress.hasExtra = true;
                progress.extra += budget.amount;
            }
        }

        return progress;
    }

    /**
     * scope must not be null. When scope has a positive parentId, that parent's budget for the
     * month supplies total and budget.
     */
    public static BudgetProgress getSummaryByScope(SQLiteDatabase db, int year, int month,
                                                   Category2 scope) {
        BudgetProgress progress = new BudgetProgress();

        List<Budget> budgets = getBudgets(db, year, month);
        if (budgets == null || budgets.isEmpty()) {
            return progress;
        }

        Budget overallBudget = null;
        if (scope.parentId > 0) {
            overallBudget = getBudget(db, year, month, scope.parentId);
            if (overallBudget != null) {
                progress.hasRemaining = true;
                progress.total = overallBudget.amount;
                progress.budget = overallBudget;
            }
        }

        for (int i = 0; i < budgets.size(); i++) {
            Budget budget = budgets.get(i);

            // The scope's own budget and its parent's budget are never counted.
            if (budget.categoryId == scope.categoryId || budget.categoryId == scope.parentId) {
                continue;
            }

            // Example: parent 1 with amount 500, scope category 2; a row (category 3, timestamp 1,
            // amount 100) adds 100 to spent as a sibling, and a row (category 4, timestamp 2,
            // amount 40) adds 40 to extra as a child.
            if (budget.timestamp == scope.categoryId) {
                progress.hasExtra = true;
                progress.extra += budget.amount;
            } else if (overallBudget == null && (budget.timestamp <= 0 || !budget.hidden)) {
                progress.spent += budget.amount;
            } else if (overallBudget != null && budget.timestamp == overallBudget.categoryId) {
                progress.spent += budget.amount;
            }
        }

        return progress;
    }

    public static List<Budget> getBudgets(SQLiteDatabase db) {
        Cursor cursor = db.query("Budget", null, "visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.code)}, null, null, null);
        return readList(cursor);
    }

    public static List<Budget> getBudgets(SQLiteDatabase db, int year, int month) {
        Cursor cursor = db.query("Budget", null, "visibility=? and year=? and month=?",
                new String[]{String.valueOf(Visibility.VISIBLE.code),
                        String.valueOf(year), String.valueOf(month)}, null, null, null);
        return readList(cursor);
    }

    /**
     * A later row with the same categoryId overwrites an earlier one, and the HashMap keeps no
     * order; the cursor is closed.
     */
    public static Map<Long, Budget> getBudgetMap(SQLiteDatabase db, int year, int month) {
        Cursor cursor = db.query("Budget", null, "year=? and month=? and visibility=?",
                new String[]{String.valueOf(year), String.valueOf(month),
                        String.valueOf(Visibility.VISIBLE.code)}, null, null, null);
        if (cursor == null) {
            return null;
        }

        Map<Long, Budget> map = new HashMap<Long, Budget>();
        while (cursor.moveToNext()) {
            Budget budget = readBudget(cursor);
            map.put(budget.categoryId, budget);
        }
        cursor.close();
        return map;
    }

    /**
     * Loads visible rows for the category at or before the given month, newest first, and walks
     * back while each pair passes previous.isNextMonth(current) and the row's alert flag is set.
     * Returns the amount of the oldest row reached in that run, or 0 when there are no rows or the
     * newest row has alert false.
     */
    public static double getCarriedAmount(SQLiteDatabase db,
                                          long categoryId, int year, int month) {
        Cursor cursor = db.rawQuery("select * from Budget where visibility=? and categoryId=? and ((year=? and month<=?) or (year<?)) order by year desc,month desc",
                new String[]{String.valueOf(Visibility.VISIBLE.code),
                        String.valueOf(categoryId), String.valueOf(year), String.valueOf(month),
                        String.valueOf(year)});
        List<Budget> budgets = readList(cursor);
        if (budgets == null || budgets.isEmpty()) {
            return 0;
        }

        double result = 0;
        // Example, with isNextMonth true for each pair: March (alert, 200), February (alert, 150),
        // January (alert false) gives 200, then 150, then stops at January and returns 150.
        Budget previous = null;
        for (int i = 0; i < budgets.size(); i++) {
            Budget current = budgets.get(i);

            if (previous == null) {
                previous = current;
            } else {
                if (!previous.isNextMonth(current)) {
                    return result;
                }
                previous = current;
            }

            // The row that ends the run never contributes its amount.
            if (!current.alert) {
                return result;
            }
            result = current.amount;
        }
        return result;
    }

    /**
     * Counts every row, including ones hidden by hideBudget.
     */
    public static int count(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from Budget", null);

        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    /**
     * Counts only rows with the visible code.
     */
    public static int countVisibility(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from Budget where visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)});

        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    /**
     * The where clause filters on year and month only, so rows of any visibility are counted.
     */
    public static int countVisibility(SQLiteDatabase db, int year, int month) {
        Cursor cursor = db.rawQuery("select count(*) as count from Budget where year=? and month=?",
                new String[]{String.valueOf(year), String.valueOf(month)});

        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    /**
     * Sums visible budgets of the category whose start and end times both fall within the range;
     * the aggregate query yields one row.
     */
    public static double sumAmount(SQLiteDatabase db, long fromTime, long toTime, long categoryId) {
        Cursor cursor = db.rawQuery("select sum(amount) as amount from Budget where nStartTime>=? and nEndTime<=? and categoryId=? and visibility=?", new String[]{String.valueOf(fromTime),
                String.valueOf(toTime), String.valueOf(categoryId), String.valueOf(Visibility.VISIBLE.code)});

        if (cursor == null) {
            return 0;
        }

        double sumAmount = 0;
        if (cursor.moveToNext()) {
            sumAmount = cursor.getDouble(cursor.getColumnIndex("amount"));
        }
        cursor.close();
        return sumAmount;
    }

    /**
     * Draws random ids until getBudgetById finds no row of any visibility; each attempt costs one
     * query and there is no attempt limit.
     */
    public static long generateId(SQLiteDatabase db) {
        while (true) {
            long id = RandomIdGenerator.nextId();
            Budget budget = getBudgetById(db, id);
            if (budget == null) {
                return id;
            }
        }
    }

    /**
     * 计算预算的左额
     *
     * @param containOverall 是否包含子分类预算
     */
    public static double sumLeftAmount(SQLiteDatabase db, int year, int month,
                                       boolean containOverall) {
        // containOverall is passed as showChildren, so false limits the sum to top-level rows.
        List<Budget> budgets = getBudgetTree(db, year, month, containOverall);
        if (budgets == null || budgets.isEmpty()) {
            return 0;
        }

        double sumLeft = 0;
        for (int i = 0; i < budgets.size(); i++) {
            Budget budget = budgets.get(i);
            // A row with a non-positive categoryId replaces the running sum with its own remaining
            // and stops the loop, discarding what earlier rows added. Example: remainings 50 and
            // 30 followed by such a row with 200 give 200.
            if (budget.categoryId <= 0) {
                sumLeft = budget.remaining;
                break;
            }

            // Hidden child rows are skipped, so only roots and non-hidden children add their
            // remaining.
            if (budget.timestamp > 0 && budget.hidden) {
                continue;
            }

            //不包含总预算,累计其它所有预算的左额
            sumLeft += budget.remaining;
        }

        return sumLeft;
    }
}
