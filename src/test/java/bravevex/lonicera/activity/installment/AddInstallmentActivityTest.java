/*
 * Robolectric tests for adding a card installment plan: filling in the form, previewing the
 * repayment plan, saving it through the preview screen, and the membership gate on saving. The
 * static Screens helpers supply the database, the card (id 11, shown as "Visa"), the latest dialog
 * and the text readers. amount types a value into a row's number dialog, and preview opens the
 * plan screen that the preview button starts. savePlan skips the form: it hands a plan straight to
 * the preview screen, saves it there and rebuilds the ledger, which lets other test classes create
 * plans. The paid flag records whether a test switched membership on, so that signOut switches it
 * off only in that case.
 */
package bravevex.lonicera.activity.installment;

import static bravevex.lonicera.activity.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bravevex.lonicera.activity.account.Paid;
import bravevex.lonicera.activity.calculator.NumberKeyboardDialog;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.database.InstallmentPeriodDao;
import bravevex.lonicera.database.LedgerRebuilder;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.Visibility;

@RunWith(RobolectricTestRunner.class)
public class AddInstallmentActivityTest {

    private boolean paid;

    @After
    public void signOut() {
        if (paid) {
            Paid.off();
        }
    }

    /**
     * Opens the amount dialog of the given row, types the value into it and confirms it; dialog()
     * has to return the dialog the click just opened.
     */
    static void amount(Activity a, int row, String value) {
        a.findViewById(row).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.value_et)).setText(value);
        d.findViewById(R.id.done_tv).performClick();
    }

    /** The repayment plan screen the preview button opens. */
    static InstallmentPreviewActivity preview(Activity add) {
        // The click only records the start intent, so the preview screen is built by hand from
        // that intent.
        add.findViewById(R.id.preview_btn).performClick();
        Intent intent = shadowOf(add).getNextStartedActivity();
        return Robolectric.buildActivity(InstallmentPreviewActivity.class, intent).setup().get();
    }

    /** A plan of the card saved through the plan screen (a member only), then the rebuild a refresh runs. */
    public static Installment savePlan(double principal, int periods) {
        SQLiteDatabase db = db();
        Installment plan = new Installment();
        // The id is fixed before saving so the plan can be read back by id afterwards.
        plan.id = InstallmentDao.nextId(db);
        plan.accountId = 11;
        plan.principal = principal;
        plan.periodCount = periods;
        // A 36 charge, so with 6 periods the period rows are 200 + 6 as in splitsACardPurchase.
        plan.serviceCharge = 36;
        // The plan travels to the preview screen in the "in" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallmentPreviewActivity.class).putExtra("in", plan);
        InstallmentPreviewActivity preview = Robolectric.buildActivity(InstallmentPreviewActivity.class, intent).setup().get();
        // The done icon saves only for a member; otherwise nothing is stored and getById below
        // returns no plan.
        icon(preview, R.drawable.ic_done_white_24dp).performClick();
        // The rebuild books the saved plan's entries, as a refresh would.
        LedgerRebuilder.rebuild(RuntimeEnvironment.getApplication(), db, "USD");
        return InstallmentDao.getById(db, plan.id);
    }

    // 1200 over 6 periods with 36 charge on the card: the plan lists the purchase and six
    // periods of 200 + 6; a member saves it and the purchase is booked on the card.
    @Test
    public void splitsACardPurchase() throws Exception {
        // Membership must be on, or the save at the end of the test stops at the membership page.
        Paid.on();
        paid = true;
        SQLiteDatabase db = db();
        card(db);
        // The accountId extra picks the card in advance, so the account row is hidden, as the next
        // line checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddInstallmentActivity.class).putExtra("accountId", 11L);
        AddInstallmentActivity add = Robolectric.buildActivity(AddInstallmentActivity.class, intent).setup().get();
        assertFalse(add.findViewById(R.id.account_ll).isShown());
        amount(add, R.id.total_principal_ll, "1200");
        add.findViewById(R.id.period_ll).performClick();
        ListView periods = dialog().findViewById(R.id.list_dialog_lv);
        // Row 5 of the period list is the choice that gives the six periods checked below.
        periods.getAdapter().getView(5, null, periods).performClick();
        amount(add, R.id.total_charge_ll, "36");
        // 36 charge over 6 periods gives 6.00 per period.
        assertEquals("Charge per period: $6.00", text(add, R.id.charge_hint_tv));

        InstallmentPreviewActivity preview = preview(add);
        List<String> rows = rows((ListView) preview.findViewById(R.id.lv));
        // Eight rows: one row before the purchase, the purchase at row 1, then periods 1 to 6 at
        // rows 2 to 7.
        assertEquals(8, rows.size());
        assertEquals("Installment purchase|$1,200.00|$0.00|", rows.get(1));
        // 1200 / 6 gives 200 of principal, plus the 6 charge per period.
        assertEquals("Period 6|$200.00|$6.00|", rows.get(7));
        icon(preview, R.drawable.ic_done_white_24dp).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Saving finishes both the preview screen and the form, possibly after a delay, so the
        // test waits for both.
        await(() -> preview.isFinishing() && add.isFinishing());

        Installment plan = InstallmentDao.listByAccount(db, 11, -1).get(0);
        assertEquals(6, plan.periodCount);
        // Seven period records: the purchase plus six repayments.
        assertEquals(7, InstallmentPeriodDao.listByInstallment(db, plan.id).size());
        LedgerRebuilder.rebuild(add, db, "USD");
        // After the rebuild the card carries one entry, the purchase; the repayments are not
        // booked yet.
        assertEquals(1, TransactionDao.listByAccount(db, 11, 10).size());
        // The plan's projectId points to a PAYABLE account made for it.
        assertEquals(AccountType.PAYABLE, AccountDao.findById(db, plan.projectId).type);
    }

    // Opened from the Advanced tab: a card must be picked (only credit cards are offered) and an
    // amount given; without a membership saving stops at the membership page.
    @Test
    public void checksTheFormAndStopsAtTheMembershipGate() throws Exception {
        SQLiteDatabase db = db();
        card(db);
        // A cash account next to the card, so the picker can be checked to leave it out.
        AccountDao.insertAccount(db, new Account(db, 12, "Wallet", AccountType.CASH, 50, Visibility.VISIBLE, "USD"));
        // No accountId extra here, so the card has to be picked from the account row.
        AddInstallmentActivity add = Robolectric.buildActivity(AddInstallmentActivity.class).setup().get();
        add.findViewById(R.id.preview_btn).performClick();
        assertEquals("Please select a credit card account", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.account_ll).performClick();
        ListView cards = dialog().findViewById(R.id.account_lv);
        // Only the card is offered, not the wallet.
        assertEquals(1, cards.getAdapter().getCount());
        cards.getAdapter().getView(0, null, cards).performClick();
        assertEquals("Visa", text(add, R.id.account_tv));
        Thread.sleep(250); // the button takes one tap per 200 ms
        add.findViewById(R.id.preview_btn).performClick();
        assertEquals("Please enter the amount", ShadowToast.getTextOfLatestToast());

        // The preview now passes both checks, so it opens the plan screen.
        amount(add, R.id.total_principal_ll, "600");
        InstallmentPreviewActivity preview = preview(add);
        icon(preview, R.drawable.ic_done_white_24dp).performClick();
        // Without membership, the done icon opens the membership page instead of saving.
        assertEquals(VipMemberActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        // Nothing is stored when the save stops at the gate.
        assertTrue(InstallmentDao.listAll(db).isEmpty());
    }

    // The amount dialog cancelled at once: its calculator keyboard does not show up afterwards.
    @Test
    public void cancelledAmountLeavesNoKeyboard() throws Exception {
        card(db());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddInstallmentActivity.class).putExtra("accountId", 11L);
        AddInstallmentActivity add = Robolectric.buildActivity(AddInstallmentActivity.class, intent).setup().get();
        // Opens the amount dialog and cancels it at once.
        add.findViewById(R.id.total_principal_ll).performClick();
        dialog().findViewById(R.id.cancel_tv).performClick();
        // Runs 500 ms of delayed main-thread work, so any keyboard the dialog scheduled would have
        // shown by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Checks every dialog shown, not only the latest one.
            assertFalse(d instanceof NumberKeyboardDialog && d.isShowing());
        }
    }

    // A period's principal typed as "12,5" is no number: the edit dialog stays open with a hint
    // instead of closing and dropping the input.
    @Test
    public void editingAPeriodToTextThatIsNoNumberKeepsTheDialogOpen() {
        SQLiteDatabase db = db();
        card(db);
        Installment plan = new Installment();
        plan.id = InstallmentDao.nextId(db);
        plan.accountId = 11;
        plan.principal = 1200;
        plan.periodCount = 6;
        // No charge is set and no ledger rebuild is run: only the preview screen's edit dialog is
        // under test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallmentPreviewActivity.class).putExtra("in", plan);
        InstallmentPreviewActivity preview = Robolectric.buildActivity(InstallmentPreviewActivity.class, intent).setup().get();
        ListView lv = preview.findViewById(R.id.lv);
        // Row 2 is period 1, since row 0 comes before the purchase and row 1 is the purchase.
        lv.getAdapter().getView(2, null, lv).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.one_et)).setText("12,5");
        d.findViewById(R.id.done_tv).performClick();
        // The dialog is still showing, so what was typed is kept.
        assertTrue(d.isShowing());
        assertEquals("Please enter the Principal", ShadowToast.getTextOfLatestToast());
    }
}
