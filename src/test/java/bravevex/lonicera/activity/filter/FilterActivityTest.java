/*
 * Robolectric test of the transaction filter screen against a book of four recorded transactions.
 * setUp builds the book and records them through Ui. ok lets pending work settle and reads the OK
 * button, whose label carries the match count. After each test the app's statics are cleared.
 */
package bravevex.lonicera.activity.filter;

import static bravevex.lonicera.activity.transactions.Ui.tap;
import static bravevex.lonicera.activity.transactions.Ui.text;
import static bravevex.lonicera.activity.transactions.Ui.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.activity.transactions.Ui;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.model.AccountType;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    @After
    public void tearDown() {
        Ui.forgetStatics(); // app singletons outlive the test
    }

    @Before
    public void setUp() {
        // Four entries: expenses of 12.5 (Food, Wallet), 230 (Shopping, Bank) and 310 (Housing,
        // Bank), plus 900 income (Salary, Bank).
        SQLiteDatabase db = Ui.book();
        AccountDao.getOrCreateAccount(db, AccountType.CASH, "Wallet", "USD");
        AccountDao.getOrCreateAccount(db, AccountType.DEBIT, "Bank", "USD");
        Ui.record("Expense", 12.5, "Food", "Wallet");
        Ui.record("Expense", 230, "Shopping", "Bank");
        Ui.record("Expense", 310, "Housing", "Bank");
        Ui.record("Income", 900, "Salary", "Bank");
    }

    private static String ok(FilterActivity a) {
        // The count is recalculated after each change, so the label is read only once pending work
        // has run.
        Ui.settle();
        return ((TextView) a.findViewById(R.id.ok_tv)).getText().toString();
    }

    // Amount range, type, account and category narrow the count; OK lists the matches. A decimal minimum
    // (the field takes whole numbers) is ignored.
    @Test
    public void filtersAndListsTheMatches() {
        FilterActivity a = Ui.open(FilterActivity.class, new Intent());
        View root = a.getWindow().getDecorView();
        assertEquals("OK (4)", ok(a));
        Ui.type(a.findViewById(R.id.min_amount_et), "12.5");
        // Still 4 with 12.5 as the minimum, so the decimal entry has not narrowed the count.
        assertEquals("OK (4)", ok(a));
        // Cleared so the following range preset alone decides the amount limits.
        Ui.type(a.findViewById(R.id.min_amount_et), "");
        tap(root, "100-500");
        // The 100–500 range keeps 230 and 310 and drops 12.5 and 900.
        assertEquals("OK (2)", ok(a));
        tap(root, "More");
        tap(root, "Expense");
        tap(root, "Bank");
        // Both remaining matches are bank expenses, so adding Expense and Bank leaves the count at
        // 2.
        assertEquals("OK (2)", ok(a));
        tap(root, "Shopping");
        // Shopping leaves only the 230 entry.
        assertEquals("OK (1)", ok(a));
        tap(root, "OK (1)");
        // The list screen is built from the intent the filter started, carrying its conditions.
        TransactionsActivity list = Ui.open(TransactionsActivity.class, Shadows.shadowOf(a).getNextStartedActivity());
        Ui.settle();
        String shown = text(list.getWindow().getDecorView());
        // The screen's texts are joined one per line, so the row check matches category, type and
        // signed amount in sequence.
        assertTrue(shown, shown.contains("Transactions: 1\n") && shown.contains("Shopping\nExpense\n-$230.00\n"));
    }
}
