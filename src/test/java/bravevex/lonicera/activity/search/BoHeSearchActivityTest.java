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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
        Ui.type(field, keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.settle();
    }

    // J21: a keyword finds the entries naming it (category, account); past keywords come back as suggestions that search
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
        assertTrue(text(root), text(root).contains("Transactions: 2\n") && text(root).contains("Salary\n") && text(root).contains("Shopping\n"));
        search(a, "Food");
        assertTrue(text(root), text(root).contains("Transactions: 1\n") && text(root).contains("Food\nExpense\n-$12.50\nWallet\n"));
        search(a, "");
        assertEquals("Food\nBank\n", text(root));
        Ui.type(a.findViewById(R.id.keyword_et), "Ba");
        assertEquals("Ba\nBank\n", text(root));
        tap(root, "Bank");
        assertTrue(text(root), text(root).contains("Transactions: 2\n"));
        assertFalse(text(root), text(root).contains("Food"));
        a.findViewById(R.id.filter_iv).performClick();
        assertEquals(FilterActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
