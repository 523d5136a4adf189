/*
 * Tests SavingDao queries on an in-memory Saving table with one row per day, holding the budget,
 * the amount used and their difference as the saving. Months and years are book months that begin
 * on a given start day. The month list runs from that day to the day before it in the next month,
 * and year totals are summed over those periods. The second test checks today's, this month's and
 * this year's savings against a row dated now, then checks that deleting all rows leaves no day
 * saving.
 */
package bravevex.lonicera.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bravevex.lonicera.model.AmountRecord;
import bravevex.lonicera.model.SimpleDate;

@RunWith(RobolectricTestRunner.class)
public class SavingDaoTest {

    private SQLiteDatabase db;
    /**
     * Row ids count up from 1 across calls, so each inserted day gets a distinct key.
     */
    private long nextId = 1;

    @After
    public void tearDown() {
        db.close();
    }

    @Before
    public void setUp() {
        // Each test gets a new in-memory database, which tearDown closes.
        db = SQLiteDatabase.create(null);
        // The Saving table as AccountBookDbHelper creates it.
        db.execSQL("CREATE TABLE Saving(id long primary key, year integer, month integer, day integer,"
                + " budgetAmount double, usedAmount double, savingAmount double, savingTime long)");
    }

    // One row per day, as LedgerRebuilder.insertSavings writes them (month 0-based).
    private void day(int year, int month, int day, double budget, double used) {
        SimpleDate sd = new SimpleDate(year, month, day);
        // savingAmount is budget minus used; for example, 10 and 14 give -4. savingTime comes from
        // the SimpleDate's millis.
        db.execSQL("insert into Saving values(?,?,?,?,?,?,?,?)", new Object[]{nextId++, year, month, day,
                budget, used, budget - used, sd.timeMillis});
    }

    // The month screen lists every day of the book month (placeholders with id 0); the year screen sums each book month.
    @Test
    public void monthAndYearFollowTheBookMonthStartDay() {
        day(2024, 2, 25, 10, 2);
        day(2024, 2, 27, 10, 14);
        day(2024, 3, 2, 10, 0);   // 2 April still belongs to the month that starts on 25 March
        day(2024, 3, 25, 10, 5);

        // Book month March 2024 with start day 25 spans 25 March to 24 April, which is 7 + 24 = 31
        // days.
        List<SimpleDate> month = SavingDao.listMonthSavings(db, 2024, 2, 25);
        assertEquals(31, month.size());
        assertEquals(25, month.get(0).day);
        assertEquals(8, month.get(0).balance, 0.001);
        assertEquals(0, month.get(1).id);
        // Index 2 is 27 March: 10 - 14 = -4. Index 8 is 2 April: 10 - 0 = 10.
        assertEquals(-4, month.get(2).balance, 0.001);
        assertEquals(10, month.get(8).balance, 0.001);
        assertEquals(24, month.get(30).day);

        // Twelve book months from January. The one starting 25 March sums 8 - 4 + 10 = 14; the one
        // starting 25 April holds only the 5.
        List<AmountRecord> year = SavingDao.getYearAmounts(db, 2024, 0, 25);
        assertEquals(12, year.size());
        AmountRecord march = year.get(2);
        assertEquals(2024, march.index);
        assertEquals(2, march.sequence);
        assertEquals(14, march.value, 0.001);
        assertFalse(march.selected);
        assertEquals(5, year.get(3).value, 0.001);
        assertTrue(year.get(1).selected);
    }

    @Test
    public void todayAndCurrentPeriods() {
        Calendar now = Calendar.getInstance();
        day(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 20, 5);
        // A row from two years back would add 20 if it leaked into today's, this month's or this
        // year's total.
        day(now.get(Calendar.YEAR) - 2, 0, 1, 20, 0);

        assertEquals(15, SavingDao.getTodaySaving(db), 0.001);
        // Only today's row counts: 20 - 5 = 15.
        assertEquals(15, SavingDao.getMonthSaving(db, 1), 0.001);
        assertEquals(15, SavingDao.getYearSaving(db, 0, 1), 0.001);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), SavingDao.findLatest(db).day);
        SavingDao.deleteAll(db);
        assertNull(SavingDao.getDaySaving(db, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)));
    }
}
