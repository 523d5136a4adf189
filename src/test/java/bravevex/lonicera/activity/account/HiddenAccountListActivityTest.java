/*
 * Checks the hidden-accounts list and the way back out of it. A payable loan is seeded as hidden,
 * then shown in the list. Its row is tapped to open the detail screen, where the switch makes it
 * visible again. Pausing and resuming the list reloads it to its empty state.
 */
package bravevex.lonicera.activity.account;

import static bravevex.lonicera.activity.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.LedgerRebuilder;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Visibility;

@RunWith(RobolectricTestRunner.class)
public class HiddenAccountListActivityTest {

    // Accounts hidden from the list are shown here and open their detail, where they are
    // shown again.
    @Test
    public void listsHiddenAccountsAndRestoresOne() {
        SQLiteDatabase db = db();
        card(db);
        Account loan = new Account(db, 14, "Loan from Bob", AccountType.PAYABLE, -300, Visibility.VISIBLE, "USD");
        // Setting included to true is what makes the loan hidden, as the detail screen's switch
        // later shows by clearing it.
        loan.included = true;
        AccountDao.insertAccount(db, loan);
        LedgerRebuilder.rebuild(RuntimeEnvironment.getApplication(), db, "USD");
        ActivityController<HiddenAccountListActivity> c = Robolectric.buildActivity(HiddenAccountListActivity.class).setup();
        ListView list = c.get().findViewById(R.id.lv);
        assertEquals("Loan from Bob|Payable|-$300.00|", rows(list).get(0));
        assertEquals(2, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).performClick();
        Intent detail = shadowOf(c.get()).getNextStartedActivity();
        // The row hands the loan's id, 14, to the detail screen in the same "id" extra its test
        // uses.
        assertEquals(14, detail.getLongExtra("id", 0));
        AccountDetailActivity a = Robolectric.buildActivity(AccountDetailActivity.class, detail).setup().get();
        a.findViewById(R.id.hide_account_switch).performClick();
        // The switch clears included at once, so the database already shows the loan visible
        // before the list reloads.
        assertFalse(AccountDao.findById(db, 14).included);

        // The pause and resume makes the list reload, which finds no hidden accounts, shows the
        // empty text and hides the list view held from before.
        c.pause().resume();
        assertEquals("No hidden accounts", text(c.get(), R.id.empty_tv));
        assertFalse(list.isShown());
    }
}
