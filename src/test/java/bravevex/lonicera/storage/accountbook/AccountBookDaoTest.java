/*
 * Checks that an account book's week, month and year period starts survive AccountBookDao.save and
 * queryById on a database opened by AccountBookOpenHelper in the app's files folder. It also
 * checks that a book saved without them reads back with fixed defaults.
 */
package bravevex.lonicera.storage.accountbook;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountBookDaoTest {

    @Test
    public void periodStartsSurviveASaveAndFallBackWhenUnset() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new AccountBookOpenHelper(new File(context.getFilesDir(), "books.db")).getWritableDatabase();

        // Book "a" gets all three starts before its save, while book "b" is saved with none, so
        // its getters must fall back.
        AccountBook set = new AccountBook("a", 1, "Home", AccountBookType.HOME, null, null, false, "CNY", null);
        set.setWeekStart(Calendar.MONDAY);
        set.setMonthStart(15);
        set.setYearStart(Calendar.APRIL);
        AccountBookDao.save(db, set);
        AccountBookDao.save(db, new AccountBook("b", 1, "Trip", AccountBookType.TRAVEL, null, null, false, "USD", null));

        AccountBook read = AccountBookDao.queryById(db, "a");
        assertEquals(Calendar.MONDAY, read.getWeekStartOrDefault(context));
        assertEquals(15, read.getMonthStart());
        assertEquals(Calendar.APRIL, read.getYearStart());
        // Unset starts: the 1st of the month, January, and the locale's first weekday (en-US: Sunday).
        AccountBook unset = AccountBookDao.queryById(db, "b");
        assertEquals(1, unset.getMonthStart());
        assertEquals(Calendar.JANUARY, unset.getYearStart());
        assertEquals(Calendar.SUNDAY, unset.getWeekStartOrDefault(context));
        // Two saves with different ids give a count of two, so the second save added a row rather
        // than replacing the first.
        assertEquals(2, AccountBookDao.count(db));
    }
}
