/*
 * Fills in the add-account form on the real screen and checks what is saved and returned. Rows of
 * the shared list dialog are picked through pick, and the done icon is tapped to save. The
 * screen's own checks are covered too: an empty name, a positive opening balance on a payable
 * account, and the shorter type list for callers that set the "isNotPayableAndReceivable" extra.
 */
package bravevex.lonicera.activity.account;

import static bravevex.lonicera.activity.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;

@RunWith(RobolectricTestRunner.class)
public class AddAccountActivityTest {

    static AddAccountActivity open(boolean notPayable) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAccountActivity.class);
        if (notPayable) {
            intent.putExtra("isNotPayableAndReceivable", true);
        }
        return Robolectric.buildActivity(AddAccountActivity.class, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps a row of the open list dialog. */
    static void pick(int row) {
        ListView list = dialog().findViewById(R.id.list_dialog_lv);
        // Builds the row's view from the adapter and clicks it directly, so each row must handle
        // its own click.
        list.getAdapter().getView(row, null, list).performClick();
    }

    // A credit card with limit, billing and repayment day is stored and handed back as "account".
    @Test
    public void addsACreditCard() {
        AddAccountActivity a = open(false);
        // The screen starts with the type dialog already open. Row 2 is the credit card type, as
        // the saved type confirms.
        assertTrue(dialog() instanceof AccountTypeDialog);
        pick(2);
        a.findViewById(R.id.billing_day_tv).performClick();
        // Picks billing day 15 and then repayment day 5, which come back in sortOrder and parentId
        // below.
        pick(15);
        a.findViewById(R.id.repayment_day_tv).performClick();
        pick(5);
        type(a, R.id.account_name_et, "Visa");
        // The balance field takes an expression: "-100-20" is saved as -120.
        type(a, R.id.account_balance_et, "-100-20");
        type(a, R.id.limit_et, "5000");
        icon(a, R.drawable.ic_done_white_24dp).performClick();

        Account returned = (Account) shadowOf(a).getResultIntent().getSerializableExtra("account");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Account saved = AccountDao.findById(db(), returned.id);
        assertEquals("Visa", saved.name);
        assertEquals(AccountType.CREDIT, saved.type);
        assertEquals(-120, saved.balance, 0.001);
        // A credit card keeps its limit in balanceBase, its billing day in sortOrder and its
        // repayment day in parentId.
        assertEquals(5000, saved.balanceBase, 0.001);
        assertEquals(15, saved.sortOrder);
        assertEquals(5, saved.parentId);
        assertTrue(a.isFinishing());
    }

    // An empty name is refused; a positive opening balance of a payable account waits for OK; the
    // picker for "not payable" callers offers neither payable nor receivable.
    @Test
    public void checksTheForm() {
        AddAccountActivity a = open(false);
        icon(a, R.drawable.ic_done_white_24dp).performClick();
        assertEquals("Please enter the account name", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.account_type_tv).performClick();
        // Row 7 is the payable type, as the type saved at the end shows. That type hides the limit
        // field.
        pick(7);
        assertFalse(a.findViewById(R.id.limit_et).isShown());
        type(a, R.id.account_name_et, "Loan from Bob");
        type(a, R.id.account_balance_et, "300");
        icon(a, R.drawable.ic_done_white_24dp).performClick();
        Dialog confirm = dialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Payable account holds money"));
        // Until the confirm dialog is accepted, no account is saved.
        assertEquals(0, AccountDao.listVisibleByOrder(db()).size());
        confirm.findViewById(R.id.done_tv).performClick();
        assertEquals(AccountType.PAYABLE, AccountDao.listVisibleByOrder(db()).get(0).type);

        a = open(true);
        a.findViewById(R.id.account_type_tv).performClick();
        ListView types = dialog().findViewById(R.id.list_dialog_lv);
        // With the extra set, the picker shows 6 types, and INVEST is the last of them.
        assertEquals(6, types.getCount());
        assertEquals(AccountType.INVEST, types.getItemAtPosition(5));
    }
}
