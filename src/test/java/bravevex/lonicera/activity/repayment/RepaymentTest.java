/*
 * Drives the debt, reimbursement and contact screens end to end against the application's current
 * database. Background tasks run inline, so each save has reached the database when the next line
 * reads it. The helpers open the add screen as the app does, enter an amount through the
 * calculator's result and pick or create the contact, and the tests then read debts back by name.
 * borrowAndLend builds the shared scenario: two borrowings, one loan and a repayment, with Alice
 * on both sides.
 */
package bravevex.lonicera.activity.repayment;

import static bravevex.lonicera.activity.Screen.dialog;
import static bravevex.lonicera.activity.Screen.find;
import static bravevex.lonicera.activity.Screen.idle;
import static bravevex.lonicera.activity.Screen.next;
import static bravevex.lonicera.activity.Screen.popup;
import static bravevex.lonicera.activity.Screen.root;
import static bravevex.lonicera.activity.Screen.shows;
import static bravevex.lonicera.activity.Screen.sleep;
import static bravevex.lonicera.activity.Screen.tap;
import static bravevex.lonicera.activity.Screen.tapIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.BlenderDao;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Account2;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Visibility;

@RunWith(RobolectricTestRunner.class)
public class RepaymentTest {

    private LoniceraApplication app;
    private SQLiteDatabase db;
    private Activity host;

    @Before
    public void setUp() {
        // Runs paused AsyncTasks on the calling thread, so database writes from saves finish
        // before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = LoniceraApplication.getInstance();
        db = app.getCurrentDatabase();
        // Gives the book a USD cash account, matching the currency the calculator result sends.
        AccountDao.getOrCreateAccount(db, AccountType.CASH, "Wallet", "USD");
        // Serves only as the starting activity for the navigator, and is built after the account
        // exists.
        host = Robolectric.buildActivity(BlenderListActivity.class).setup().get();
    }

    /** The add screen as the app opens it (the navigator's extras). */
    private AddRepaymentTransactionActivity open(TransactionSubtype subtype, long blenderId, long repaymentId) {
        // Tests pass -1 for both ids to start a new debt, and a contact id and debt id for a
        // repayment against an existing one.
        ActivityNavigator.openAddRepaymentTransaction(host, subtype, blenderId, repaymentId);
        return next(host, AddRepaymentTransactionActivity.class);
    }

    /** Enters the amount through the calculator, picks (or makes) the contact when asked, saves. */
    private void save(AddRepaymentTransactionActivity a, double amount, String contact) {
        // Tapping the zero amount launches the calculator, whose result is delivered back by hand
        // with the value and USD.
        tap(root(a), "$0.00");
        Intent calculator = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(calculator, Activity.RESULT_OK, new Intent().putExtra("value", amount).putExtra("currencyCode", "USD"));
        if (contact != null) {
            // A contact starting with "to " is a lending, so it fills the borrower field;
            // otherwise the lender field is used, so "to Alice" picks the borrower field and then
            // Alice.
            tap(root(a), a.getString(contact.startsWith("to ") ? R.string.app_borrower : R.string.app_lender));
            String name = contact.replace("to ", "");
            // A name not yet stored is typed into the search box and created from the dialog; an
            // existing name is tapped, so the same contact is reused.
            if (BlenderDao.getByName(db, name) == null) {
                ((EditText) dialog().findViewById(R.id.search_et)).setText(name);
                tap(dialog(), "Create \"" + name + "\"");
            } else {
                tap(dialog(), name);
            }
        }
        sleep(250);
        a.findViewById(R.id.save_btn).performClick();
        // Lets the save's queued work run before the caller reads the database.
        idle();
    }

    private static void longTap(Activity a, String text) {
        View v = find(root(a), text);
        // Climbs from the text view to the first long-clickable ancestor, which is the row that
        // owns the long press.
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        idle();
    }

    private Transfer debt(String name) {
        // Matches by display name over all debts, then reloads by id to get the full row; returns
        // null when no name matches.
        for (Transfer t : RepaymentDao.getAll(db)) {
            if (t.name.equals(name)) {
                return RepaymentDao.getById(db, t.id);
            }
        }
        return null;
    }

    private Transfer borrowAndLend() {
        // Alice lends 2000 and Bob 50, then 300 is lent to Alice on her existing contact; a 500
        // repayment on the first debt leaves 2000 − 500 = 1500.
        save(open(TransactionSubtype.TRANSFER_BORROWING, -1, -1), 2000, "Alice");
        save(open(TransactionSubtype.TRANSFER_BORROWING, -1, -1), 50, "Bob");
        save(open(TransactionSubtype.TRANSFER_LENDING, -1, -1), 300, "to Alice");
        Transfer alice = debt("Borrowed from Alice");
        // The debt's endTime carries its contact id here, as the first test asserts.
        save(open(TransactionSubtype.TRANSFER_REPAYMENT, alice.endTime, alice.id), 500, null);
        return debt("Borrowed from Alice");
    }

    // Borrowing and lending with several contacts, each its own debt; a repayment lowers
    // what is left; a borrowing needs a lender.
    @Test
    public void debtsWithSeveralContactsAndRepayments() {
        // Saving a borrowing with no lender is refused with a toast and stores nothing.
        AddRepaymentTransactionActivity a = open(TransactionSubtype.TRANSFER_BORROWING, -1, -1);
        a.findViewById(R.id.save_btn).performClick();
        assertEquals(a.getString(R.string.repayment_select_lender), ShadowToast.getTextOfLatestToast());
        assertTrue(RepaymentDao.getAll(db).isEmpty());

        Transfer alice = borrowAndLend();
        assertEquals(2000, alice.amount, 0.001);
        assertEquals(1500, alice.remaining, 0.001);
        assertEquals(50, debt("Borrowed from Bob").remaining, 0.001);
        assertEquals(300, debt("Lent to Alice").remaining, 0.001);
        // Only two contacts exist, because the loan reused Alice.
        assertEquals(2, BlenderDao.count(db));
        assertEquals(BlenderDao.getByName(db, "Alice").id, debt("Lent to Alice").endTime);
    }

    // Debts listed by type and by contact; a contact's list adds a borrowing for that contact.
    @Test
    public void debtsListedByTypeAndByContact() {
        borrowAndLend();
        // A type with contact -1 lists that type's debts across contacts, so the loan to Alice
        // must not appear.
        ActivityNavigator.openRepaymentList(host, Transfer.TransferType.BORROWING, -1);
        RepaymentListActivity borrowing = next(host, RepaymentListActivity.class);
        assertTrue(shows(root(borrowing), "Borrowed from Alice") && shows(root(borrowing), "Borrowed from Bob"));
        assertFalse(shows(root(borrowing), "Lent to Alice"));

        // A null type with Alice's id lists every debt of hers, including her remaining 1500.
        ActivityNavigator.openRepaymentList(host, null, BlenderDao.getByName(db, "Alice").id);
        RepaymentListActivity alice = next(host, RepaymentListActivity.class);
        assertTrue(shows(root(alice), "Alice") && shows(root(alice), "Lent to Alice") && shows(root(alice), "$1,500.00"));
        assertFalse(shows(root(alice), "Borrowed from Bob"));
        tapIcon(root(alice), R.drawable.ic_add_black_24dp);
        tap(popup(), "Borrowing");
        AddRepaymentTransactionActivity add = next(alice, AddRepaymentTransactionActivity.class);
        // Opened from a contact's list, the add screen hides the lender field because the contact
        // is already set, so save passes null.
        assertFalse(shows(root(add), add.getString(R.string.app_lender)));
        save(add, 40, null);
        // The borrowing, the loan and the new borrowing of 40 make three debts for Alice.
        assertEquals(3, RepaymentDao.getVisibleByBlenderId(db, BlenderDao.getByName(db, "Alice").id).size());
    }

    // A debt's screen settles what is left as debt relief, renames it (not to nothing) and
    // deletes it with its entries.
    @Test
    public void settleRenameAndDelete() {
        Transfer alice = borrowAndLend();
        ActivityNavigator.openRepaymentDetail(host, alice.id);
        RepaymentDetailActivity detail = next(host, RepaymentDetailActivity.class);
        assertTrue(shows(root(detail), "$1,500.00") && shows(root(detail), "Repaid to Alice"));

        // Settling turns the remaining 1500 into debt-relief income entries; those entries sum
        // back to 1500 and nothing remains.
        tap(root(detail), "Settle");
        tap(dialog(), "OK");
        alice = debt("Borrowed from Alice");
        assertTrue(alice.settled);
        assertEquals(0, alice.remaining, 0.001);
        double relief = 0;
        for (Transaction t : TransactionDao.listByRepayment(db, alice.id)) {
            relief += t.subtype == TransactionSubtype.INCOME_DEBT_RELIEF ? t.amount : 0;
        }
        assertEquals(1500, relief, 0.001);

        // An empty name is refused with a toast and the dialog stays open, so the same dialog
        // takes the second name.
        tapIcon(root(detail), R.drawable.ic_action_edit);
        ((EditText) dialog().findViewById(R.id.content_et)).setText("");
        tap(dialog(), "Done");
        assertEquals(detail.getString(R.string.repayment_input_reimbursement_form_name_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.content_et)).setText("Loan");
        tap(dialog(), "Done");
        assertEquals("Loan", RepaymentDao.getById(db, alice.id).name);

        tapIcon(root(detail), R.drawable.ic_delete_black_24dp);
        // Ticks the dialog's check box before deleting; afterward the debt is invisible, its
        // entries are gone and the screen finishes.
        dialog().findViewById(R.id.check_iv).performClick();
        tap(dialog(), "Delete");
        assertEquals(Visibility.INVISIBLE, RepaymentDao.getById(db, alice.id).visibility);
        assertTrue(TransactionDao.listByRepayment(db, alice.id).isEmpty());
        assertTrue(detail.isFinishing());
    }

    // A debt screen whose row is not found: its add and more buttons do nothing instead of crashing.
    @Test
    public void missingDebtIgnoresItsButtons() {
        // No row has this id, and the buttons must not start any screen.
        ActivityNavigator.openRepaymentDetail(host, 123456789L);
        RepaymentDetailActivity detail = next(host, RepaymentDetailActivity.class);
        detail.findViewById(R.id.lend_trans_add_iv).performClick();
        detail.findViewById(R.id.payment_trans_add_iv).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    // A reimbursement form is made from the list (a name is needed) and opens; advances and
    // reimbursements received add up on it.
    @Test
    public void reimbursementForm() {
        ActivityNavigator.openRepaymentList(host, Transfer.TransferType.REIMBURSEMENT, -1);
        RepaymentListActivity list = next(host, RepaymentListActivity.class);
        // The first Done with no name is refused; the named form is then created and its detail
        // screen opens.
        tapIcon(root(list), R.drawable.ic_add_black_24dp);
        tap(dialog(), "Done");
        assertEquals(list.getString(R.string.repayment_input_reimbursement_form_name_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.content_et)).setText("Trip to Rome");
        tap(dialog(), "Done");
        RepaymentDetailActivity detail = next(list, RepaymentDetailActivity.class);
        Transfer trip = debt("Trip to Rome");
        assertEquals(Transfer.TransferType.REIMBURSEMENT, trip.type);

        // 80 advanced and 50 received give an amount of 80 with 80 − 50 = 30 outstanding.
        detail.findViewById(R.id.lend_trans_add_iv).performClick();
        save(next(detail, AddRepaymentTransactionActivity.class), 80, null);
        detail.findViewById(R.id.payment_trans_add_iv).performClick();
        save(next(detail, AddRepaymentTransactionActivity.class), 50, null);
        assertEquals(80, debt("Trip to Rome").amount, 0.001);
        assertEquals(30, debt("Trip to Rome").remaining, 0.001);
    }

    // Contacts are added, renamed, sorted by what they owe and deleted; a contact opens its debts.
    @Test
    public void contacts() {
        // Carol is owed 300 through a lending, and Dave is then added with nothing owed.
        save(open(TransactionSubtype.TRANSFER_LENDING, -1, -1), 300, "to Carol");
        BlenderListActivity list = Robolectric.buildActivity(BlenderListActivity.class).setup().get();
        tapIcon(root(list), R.drawable.ic_add_black_24dp);
        ((EditText) dialog().findViewById(R.id.content_et)).setText("Dave");
        tap(dialog(), "Done");
        assertTrue(shows(root(list), "Dave") && shows(root(list), "$300.00"));

        // Receivable ascending puts Dave, at 0, before Carol, at 300.
        tapIcon(root(list), R.drawable.ic_sort_black_24dp);
        tap(popup(), list.getString(R.string.repayment_blender_sort_receivable_asc));
        ListView rows = list.findViewById(R.id.lv);
        assertEquals("Dave", ((Account2) rows.getItemAtPosition(0)).name);
        assertEquals("Carol", ((Account2) rows.getItemAtPosition(1)).name);

        // A long press opens the row's menu, and the rename changes the stored contact at position
        // 1.
        longTap(list, "Carol");
        tap(dialog(), list.getString(R.string.com_rename));
        ((EditText) dialog().findViewById(R.id.content_et)).setText("Carol K");
        tap(dialog(), "Done");
        assertEquals("Carol K", BlenderDao.getById(db, ((Account2) rows.getItemAtPosition(1)).id).name);

        longTap(list, "Dave");
        // The first Delete is the menu item and the second confirms; the contact becomes invisible
        // and leaves the list.
        tap(dialog(), list.getString(R.string.com_delete));
        tap(dialog(), list.getString(R.string.com_delete));
        assertEquals(Visibility.INVISIBLE, BlenderDao.getByName(db, "Dave").visibility);
        assertFalse(shows(root(list), "Dave"));

        // Tapping a contact opens the list of its debts, which includes the earlier loan.
        tap(root(list), "Carol K");
        RepaymentListActivity debts = next(list, RepaymentListActivity.class);
        assertTrue(shows(root(debts), "Lent to Carol"));
    }
}
