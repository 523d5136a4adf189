/*
 * Tests TransactionStatistics queries against an in-memory UserTransaction table filled by raw
 * inserts. The first test stores March 2024 expenses with a parent-child pair, a hidden row, an
 * April row and an income. It then checks the category tree, the top-level list and the per-day
 * summary. The second test stores one transfer from account 1 to account 2 and checks account 2's
 * monthly transfer totals for March.
 */
package bravevex.lonicera.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bravevex.lonicera.model.DailyExpense;
import bravevex.lonicera.model.MonthStat;
import bravevex.lonicera.model.RankedItem;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class TransactionStatisticsTest {

    private SQLiteDatabase db;
    private long nextId = 1;

    @After
    public void tearDown() {
        db.close();
    }

    @Before
    public void setUp() {
        db = SQLiteDatabase.create(null);
        // The UserTransaction columns the statistics read, filled as TransactionDao writes them.
        db.execSQL("CREATE TABLE UserTransaction(id long primary key, type integer, accountId long, outAccountId long,"
                + " inAccountId long, categoryId long, projectId long, datePosted integer, nBaseAmount double, nYear integer,"
                + " nMonth integer, nDay integer, nIsHidden integer, nParentCategoryId long, nCategoryName text,"
                + " nParentCategoryName text, notIncludedInBudget integer)");
    }

    private void add(TransactionType type, int month, int day, double amount, long categoryId, String name,
                     long parentId, String parentName, boolean hidden) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear() first drops the current time's fields, so the date is exactly noon of the given
        // day.
        c.set(2024, month, day, 12, 0);
        // Fixed columns: account 1, -1 for the out account, in account and project, year 2024, and
        // not excluded from the budget. The amount goes into nBaseAmount, and datePosted is in
        // seconds.
        db.execSQL("insert into UserTransaction values(?,?,1,-1,-1,?,-1,?,?,2024,?,?,?,?,?,?,0)", new Object[]{
                nextId++, type.code, categoryId, (int) (c.getTimeInMillis() / 1000), amount, month, day,
                hidden ? 1 : 0, parentId, name, parentName});
    }

    // Category totals of a month fold subcategories into their parent; hidden rows and other months stay out.
    @Test
    public void categoryStatsOfAMonth() {
        add(TransactionType.EXPENSE, 2, 3, -40, 1, "Food", -1, null, false);
        add(TransactionType.EXPENSE, 2, 4, -30, 2, "Lunch", 1, "Food", false);
        add(TransactionType.EXPENSE, 2, 9, -60, 3, "Transport", -1, null, false);
        add(TransactionType.EXPENSE, 2, 9, -500, 3, "Transport", -1, null, true);
        add(TransactionType.EXPENSE, 3, 1, -7, 3, "Transport", -1, null, false);
        add(TransactionType.INCOME, 2, 1, 900, 4, "Salary", -1, null, false);

        long begin = DateUtils.getDayStartMillis(2024, 2, 1);
        long end = DateUtils.getEndOfMonthDay(2024, 2, 1);
        // With subcategories, Food totals -40 + -30 = -70 and is followed by its child Lunch,
        // which carries the parent's -70. Transport is -60, because the hidden -500 and the April
        // -7 are left out.
        List<RankedItem> tree = TransactionStatistics.loadCategoryStats(db, TransactionType.EXPENSE, -1, begin, end, true);
        assertEquals(3, tree.size());
        assertEquals("Food", tree.get(0).categoryName);
        assertEquals(-70, tree.get(0).amount, 0.001);
        assertEquals("Lunch", tree.get(1).categoryName);
        assertEquals(-70, tree.get(1).parentAmount, 0.001);
        assertEquals(-60, tree.get(2).amount, 0.001);

        // Without subcategories, only the two top-level rows remain.
        List<RankedItem> top = TransactionStatistics.loadCategoryStats(db, TransactionType.EXPENSE, -1, begin, end, false);
        assertEquals(2, top.size());

        // One entry per day of March. Index 8 is 9 March with the single visible -60; index 0 is 1
        // March, whose only row is an income.
        List<DailyExpense> days = TransactionStatistics.loadDailyTypeSummaries(db, TransactionType.EXPENSE, -1, 2024, 2, 1);
        assertEquals(31, days.size());
        assertEquals(-60, days.get(8).amount, 0.001);
        assertEquals(1, days.get(8).count);
        assertEquals(0, days.get(0).amount, 0.001);
    }

    // A transfer has no accountId; its month total for an account matches the out or in side.
    @Test
    public void transferMonthTotalsOfAnAccount() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 12, 0);
        db.execSQL("insert into UserTransaction values(?,?,-1,1,2,-1,-1,?,80,2024,2,5,0,-1,null,null,0)",
                new Object[]{nextId++, TransactionType.TRANSFER.code, (int) (c.getTimeInMillis() / 1000)});

        // Queried for account 2, the in side, from January with start day 1. The list is indexed
        // by month, so the MARCH entry holds the one transfer of 80.
        List<MonthStat> months = TransactionStatistics.loadMonthlySummaries(db, TransactionType.TRANSFER, 2, 2024, Calendar.JANUARY, 1);
        assertEquals(1, months.get(Calendar.MARCH).count);
        assertEquals(80, months.get(Calendar.MARCH).amount, 0.001);
    }
}
