/*
 * Robolectric tests of the past-bills screen of a credit card. cardWithBill seeds card 11 with one
 * expense dated last calendar month. bills opens that card's detail screen, clicks its past-bills
 * link, builds the bills screen from the intent the click started, and waits for the rows to load.
 * The paid flag records whether a test turned membership on, so the After hook undoes it only in
 * that case.
 */
package bravevex.lonicera.activity.account;

import static bravevex.lonicera.activity.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;

@RunWith(RobolectricTestRunner.class)
public class HistoricalBillActivityTest {

    private boolean paid;

    @After
    public void signOut() {
        // Only tests that called Paid.on undo it; each of them sets the flag right after Paid.on
        // returns.
        if (paid) {
            Paid.off();
        }
    }

    /** Opens the past bills from the detail screen of the card; waits for the rows. */
    static ListView bills() throws InterruptedException {
        // Account 11 is the id that Screens.card gives the seeded card.
        Activity detail = AccountDetailActivityTest.open(11).get();
        detail.findViewById(R.id.bill_historical_tv).performClick();
        // Robolectric records the started intent instead of launching the screen; that intent
        // carries the extras the bills screen needs, so it is handed to buildActivity.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        Activity bills = Robolectric.buildActivity(HistoricalBillActivity.class, intent).setup().get();
        ListView list = bills.findViewById(R.id.lv);
        // Rows load in the background; callers read row 1, so more than one row must exist before
        // returning.
        await(() -> list.getAdapter().getCount() > 1);
        return list;
    }

    static void cardWithBill() {
        SQLiteDatabase db = db();
        card(db);
        // Dated ten days before the first of this month, the expense falls in last month's bill
        // for a card billed on day 1; to is -1, so it is a plain expense and not a transfer.
        entry(db, TransactionType.EXPENSE, -80, 11, -1, daysBeforeThisMonth(10));
    }

    // A member sees the closed bills of the year, newest first, each opening its entries; without
    // a membership the detail screen sends the user to the membership page.
    @Test
    public void listsPastBillsForMembers() throws Exception {
        // The first pass runs without a membership, so the link must open the membership page
        // instead of the bills.
        cardWithBill();
        Activity detail = AccountDetailActivityTest.open(11).get();
        detail.findViewById(R.id.bill_historical_tv).performClick();
        assertEquals(VipMemberActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        Paid.on();
        paid = true;
        cardWithBill();
        ListView list = bills();
        String newest = rows(list).get(1);
        // The card's opening balance of -120 plus the -80 expense gives the -$200.00 shown for the
        // newest bill.
        assertTrue(newest, newest.matches("Bills of .*\\|-\\$200\\.00\\|"));
        list.getAdapter().getView(1, null, list).performClick();
        Intent entries = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(TransactionsActivity.class.getName(), entries.getComponent().getClassName());
        // The filter handed to the entries screen must select exactly one transaction in the
        // current database.
        assertEquals(1, ((TransactionFilter) entries.getSerializableExtra("transactionView")).count(db()));
    }

    // Without the stat record the bills are listed with zero amounts (the code's rule).
    @Test
    public void billAmountsAreZeroWithoutTheStatRecord() throws Exception {
        Paid.on();
        paid = true;
        // Writing null clears the stat record, and the bills then list zero amounts.
        JsonCacheDao.saveStat(((LoniceraApplication) RuntimeEnvironment.getApplication()).getDefaultBackupDatabase(), null);
        cardWithBill();
        String newest = rows(bills()).get(1);
        assertTrue(newest, newest.endsWith("|$0.00|"));
    }
}
