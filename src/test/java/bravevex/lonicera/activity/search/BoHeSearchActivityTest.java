/*
 * Tests the transaction search screen with the shared Ui helpers: Ui.book gives a ledger database,
 * Ui.record adds entries, and text(root) returns the screen's visible strings, one per line, for
 * the assertions. search types a keyword, fires the keyboard's search action and lets pending work
 * settle, so results are on screen when it returns. The first test covers keyword matches, saved
 * keywords as suggestions and the filter link. The second checks that a search still shows results
 * after the activity is recreated.
 */
package bravevex.lonicera.activity.search;

import static bravevex.lonicera.activity.transactions.Ui.tap;
import static bravevex.lonicera.activity.transactions.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import bravevex.lonicera.activity.filter.FilterActivity;
import bravevex.lonicera.activity.transactions.Ui;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.model.AccountType;

@RunWith(RobolectricTestRunner.class)
public class BoHeSearchActivityTest {

    @After
    public void tearDown() {
        Ui.forgetStatics(); // app singletons outlive the test
    }

    private static void search(BoHeSearchActivity a, String keyword) {
        EditText field = a.findViewById(R.id.keyword_et);
        // Typing alone does not search; the search editor action below starts it.
        Ui.type(field, keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Settling lets the query finish before the caller reads the screen.
        Ui.settle();
    }

    // A keyword finds the entries naming it (category, account); past keywords come back as suggestions that search
    // again; an empty keyword searches nothing; the filter icon opens the filter screen.
    @Test
    public void searchesByKeyword() {
        SQLiteDatabase db = Ui.book();
        AccountDao.getOrCreateAccount(db, AccountType.CASH, "Wallet", "USD");
        AccountDao.getOrCreateAccount(db, AccountType.DEBIT, "Bank", "USD");
        Ui.record("Expense", 12.5, "Food", "Wallet");
        Ui.record("Expense", 230, "Shopping", "Bank");
        Ui.record("Income", 900, "Salary", "Bank");

        BoHeSearchActivity a = Ui.open(BoHeSearchActivity.class, new Intent());
        View root = a.getWindow().getDecorView();
        search(a, "Bank");
        // "Bank" matches the two entries on the Bank account, Shopping and Salary, but not Food on
        // Wallet; the screen text is the failure message.
        assertTrue(text(root), text(root).contains("Transactions: 2\n") && text(root).contains("Salary\n") && text(root).contains("Shopping\n"));
        search(a, "Food");
        // Each result shows category, type, signed amount and account on separate lines.
        assertTrue(text(root), text(root).contains("Transactions: 1\n") && text(root).contains("Food\nExpense\n-$12.50\nWallet\n"));
        search(a, "");
        // With an empty keyword only the two earlier keywords are listed, as suggestions.
        assertEquals("Food\nBank\n", text(root));
        Ui.type(a.findViewById(R.id.keyword_et), "Ba");
        // Typing "Ba" narrows the suggestions to Bank, with the typed text listed first.
        assertEquals("Ba\nBank\n", text(root));
        tap(root, "Bank");
        assertTrue(text(root), text(root).contains("Transactions: 2\n"));
        // Food has disappeared, which shows that tapping the suggestion ran a new search.
        assertFalse(text(root), text(root).contains("Food"));
        a.findViewById(R.id.filter_iv).performClick();
        assertEquals(FilterActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // A search after the screen is recreated while suggestions show brings the results back.
    @Test
    public void searchAfterRecreateShowsTheResults() {
        SQLiteDatabase db = Ui.book();
        AccountDao.getOrCreateAccount(db, AccountType.DEBIT, "Bank", "USD");
        Ui.record("Income", 900, "Salary", "Bank");

        // Running AsyncTasks inline makes their results ready as soon as settle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<BoHeSearchActivity> c = Robolectric.buildActivity(BoHeSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BoHeSearchActivity.class)).setup();
        Ui.settle();
        search(c.get(), "Bank");
        // Typing again brings the suggestions back before the screen is recreated.
        Ui.type(c.get().findViewById(R.id.keyword_et), "Ba");
        // After recreate, c.get() returns the new activity instance, not the one searched earlier.
        c.recreate();
        Ui.settle();
        search(c.get(), "Bank");
        String shown = text(c.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Transactions: 1\n") && shown.contains("Salary\n"));
    }
}
