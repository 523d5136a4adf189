/*
 * Drives the detail screen of the credit card with id 11 that the shared Screens helpers seed into
 * the book. Each test adds its entries first, then opens the screen with open(id). It checks the
 * screen through view texts, dialogs, started intents and database rows. The card's seeded balance
 * works out to -120, since -120 - 80 - 30 gives the -230 shown.
 */
package bravevex.lonicera.activity.account;

import static bravevex.lonicera.activity.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.buxiang.jizhang.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.LedgerRebuilder;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.widget.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class AccountDetailActivityTest {

    /**
     * Passes the account id in the "id" extra and runs create, start and resume.
     * AccountTrendActivityTest reuses it to reach the trend screen from this one.
     */
    static ActivityController<AccountDetailActivity> open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountDetailActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(AccountDetailActivity.class, intent).setup();
    }

    // Balance, limit, available credit, the closed bill, recent entries and a trend point per day.
    @Test
    public void showsTheCardWithItsBillAndEntries() {
        SQLiteDatabase db = db();
        card(db);
        // The -80 entry dated before this month falls into the closed bill, and the -30 entry of
        // today falls into the unsettled one, as the bill amounts asserted below show.
        entry(db, TransactionType.EXPENSE, -80, 11, -1, daysBeforeThisMonth(10));
        entry(db, TransactionType.EXPENSE, -30, 11, -1, System.currentTimeMillis());
        AccountDetailActivity a = open(11).get();

        // -230 = seeded -120 - 80 - 30; available credit = 5000 limit - 230 = 4770; the amount to
        // pay, -200, is the seeded -120 plus the closed bill's -80.
        assertEquals("-$230.00", text(a, R.id.balance_tv));
        assertEquals("$5,000.00", text(a, R.id.limit_amount_tv));
        assertEquals("$4,770.00", text(a, R.id.available_amount_tv));
        assertEquals("-$80.00", text(a, R.id.bill_current_amount_tv));
        assertEquals("-$200.00", text(a, R.id.pay_amount_tv));
        assertEquals("-$30.00", text(a, R.id.bill_unsettled_amount_tv));
        assertEquals("1st", text(a, R.id.bill_day_tv));
        // The regex drops date cells such as "|Mar 3|" (three-letter month and day), so the
        // expectation holds on any run date. "Today" does not match and stays.
        assertEquals("No category|Expense|-$30.00|Today|No category|Expense|-$80.00|", texts(a.findViewById(R.id.trans_lv)).replaceAll("\\|[A-Z][a-z]{2} \\d+\\|", "|"));
        LineChartView.BarSet bars = ReflectionHelpers.getField(a.findViewById(R.id.trend_chart), "barSet");
        // The chart's bar set is read by reflection. A minimum of 28 points holds in any month,
        // since even the shortest month has 28 days.
        assertTrue(bars.size() >= 28);
    }

    // Name (an empty one is refused), note, the hidden flag (kept by the rebuild), delete.
    @Test
    public void editsAndDeletesTheAccount() throws InterruptedException {
        SQLiteDatabase db = db();
        card(db);
        ActivityController<AccountDetailActivity> c = open(11);
        AccountDetailActivity a = c.get();

        a.findViewById(R.id.name_ll).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.content_et)).setText("");
        d.findViewById(R.id.done_tv).performClick();
        assertEquals("The account name cannot be empty", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.note_ll).performClick();
        d = dialog();
        ((EditText) d.findViewById(R.id.content_et)).setText("Travel card");
        d.findViewById(R.id.done_tv).performClick();
        // each edit starts the app's ledger rebuild, which writes back what it read when it ends
        await(() -> !a.getRefreshManager().isRefreshing());
        a.findViewById(R.id.hide_account_switch).performClick();
        await(() -> !a.getRefreshManager().isRefreshing());
        // Running the rebuild directly, after the screen's own refresh has finished, shows that
        // the hidden flag set by the switch survives it.
        LedgerRebuilder.rebuild(a, db, "USD");
        Account saved = AccountDao.findById(db, 11);
        assertEquals("Visa", saved.name);
        assertEquals("Travel card", saved.note);
        // included is the flag behind the hide switch: one tap sets it to true, and the card
        // becomes the only hidden account.
        assertTrue(saved.included);
        assertEquals(1, AccountDao.listHiddenByOrder(db).size());

        icon(a, R.drawable.ic_delete_black_24dp).performClick();
        dialog().findViewById(R.id.done_tv).performClick();
        // Deleting only marks the row INVISIBLE, so findById still returns it, and the screen
        // finishes.
        assertEquals(Visibility.INVISIBLE, AccountDao.findById(db, 11).visibility);
        assertTrue(a.isFinishing());
    }

    // The difference is booked as an expense; or the typed amount becomes the opening balance.
    @Test
    public void correctsTheBalance() {
        SQLiteDatabase db = db();
        card(db);
        AccountDetailActivity a = open(11).get();
        a.findViewById(R.id.balance_edit_iv).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.value_et)).setText("-200");
        d.findViewById(R.id.done_tv).performClick();
        List<Transaction> entries = TransactionDao.listByAccount(db, 11, 3);
        assertEquals(1, entries.size());
        assertEquals(-80, entries.get(0).amount, 0.001);
        assertEquals(TransactionType.EXPENSE, entries.get(0).type);

        a.findViewById(R.id.balance_tv).performClick();
        d = dialog();
        ((EditText) d.findViewById(R.id.value_et)).setText("-250");
        // Ticking this box turns the same dialog into setting the opening balance. The card then
        // stores -250 with a balanceTime of now, and no entry is added, so the count stays 1.
        d.findViewById(R.id.false_check_iv).performClick();
        d.findViewById(R.id.done_tv).performClick();
        Account saved = AccountDao.findById(db, 11);
        assertEquals(-250, saved.balance, 0.001);
        assertTrue(saved.balanceTime > System.currentTimeMillis() / 1000 - 60);
        assertEquals(1, TransactionDao.listByAccount(db, 11, 3).size());
    }

    // The bill payment is a transfer into the card for what the bill still owes; the unsettled
    // bill lists the entries on the card on any side (the payment too).
    @Test
    public void paysTheBillAndListsTheUnsettledEntries() {
        SQLiteDatabase db = db();
        card(db);
        AccountDao.insertAccount(db, new Account(db, 12, "Wallet", AccountType.CASH, 500, Visibility.VISIBLE, "USD"));
        entry(db, TransactionType.EXPENSE, -80, 11, -1, daysBeforeThisMonth(10));
        AccountDetailActivity a = open(11).get();

        // The pay button starts the calculator prefilled with 200, the positive amount the closed
        // bill still owes (-120 - 80). The "copy" extra carries a template transfer into card 11.
        a.findViewById(R.id.pay_tv).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(200, pay.getDoubleExtra("value", 0), 0.001);
        Transaction transfer = (Transaction) pay.getSerializableExtra("copy");
        assertEquals(TransactionType.TRANSFER, transfer.type);
        assertEquals(11, transfer.inAccountId);

        // Stands in for the saved payment: 200 moved from wallet 12 into card 11 today. The
        // unsettled filter counts it as its one entry, because the -80 entry belongs to the closed
        // bill.
        entry(db, TransactionType.TRANSFER, 200, 12, 11, System.currentTimeMillis());
        a.findViewById(R.id.bill_unsettled_ll).performClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(TransactionsActivity.class.getName(), list.getComponent().getClassName());
        TransactionFilter filter = (TransactionFilter) list.getSerializableExtra("transactionView");
        assertEquals(1, filter.count(db));
    }


}
