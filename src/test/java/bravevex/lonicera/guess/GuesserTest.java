/*
 * Tests the app's Guesser, which suggests a transaction from a typed amount, against entries
 * stored in the current book. Five entries are inserted and refresh is called. The test then polls
 * guess(25) while idling the main looper until a guess appears. It checks that -25 returns the
 * expense booked twice with that amount and that the candidates for 25 hold one expense per
 * category, nearest amounts first. Finally isCorrect must accept the guess.
 */
package bravevex.lonicera.guess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

@RunWith(RobolectricTestRunner.class)
public class GuesserTest {

    private static void add(SQLiteDatabase db, TransactionType type, double amount, long categoryId, int daysAgo) {
        Transaction t = new Transaction();
        t.id = TransactionDao.newId(db);
        t.type = type;
        t.amount = amount;
        t.currencyCode = "CNY";
        t.accountId = 1;
        t.outAccountId = -1;
        t.inAccountId = -1;
        t.categoryId = categoryId;
        t.projectId = -1;
        // datePosted is now minus whole days, in seconds, so daysAgo sets the order of the
        // entries.
        t.datePosted = (int) (System.currentTimeMillis() / 1000) - daysAgo * 86400;
        t.createTime = t.datePosted;
        TransactionDao.insert(db, t);
    }

    // After a few entries the amount typed brings back the entry last booked with it, and the
    // candidates hold one entry per category, nearest amounts first.
    @Test
    public void anAmountBringsBackItsEntryAndTheNearestCandidates() throws Exception {
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.getCurrentDatabase();
        add(db, TransactionType.EXPENSE, -25, 9001, 3);
        add(db, TransactionType.EXPENSE, -25, 9001, 2);
        add(db, TransactionType.EXPENSE, -27, 9002, 1);
        add(db, TransactionType.EXPENSE, -400, 9003, 1);
        add(db, TransactionType.INCOME, 26, 8001, 1);
        Guesser guesser = app.getGuesser();
        guesser.refresh();
        // Polls every 20 ms for up to 20 seconds, idling the main looper between polls so that
        // tasks posted to it can run.
        for (long end = System.currentTimeMillis() + 20000; guesser.guess(25) == null; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Transaction guess = guesser.guess(-25);
        assertEquals(9001, guess.categoryId);
        assertEquals(TransactionType.EXPENSE, guess.type);
        // -25 and -27 are the expenses nearest to 25, and the -400 entry is not among the two
        // returned.
        List<Transaction> expenses = guesser.guessCandidates(25, 2).getByType(TransactionType.EXPENSE);
        assertEquals(2, expenses.size());
        assertEquals(9001, expenses.get(0).categoryId);
        assertEquals(9002, expenses.get(1).categoryId);
        assertTrue(guesser.isCorrect(guess));
    }
}
