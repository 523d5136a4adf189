/*
 * Opens the account trend screen the way the detail screen does, by replaying the intent it
 * starts. It waits for the list the screen fills asynchronously, then checks the row texts and
 * where a tapped row leads. The tests cover a non-member and a member. Paid.on switches membership
 * for the whole app, so the @After hook switches it off again for later tests.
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

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.model.StatPeriod;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;

@RunWith(RobolectricTestRunner.class)
public class AccountTrendActivityTest {

    /**
     * Set only by the test that turns membership on, so signOut undoes only what that test
     * changed.
     */
    private boolean paid;

    @After
    public void signOut() {
        if (paid) {
            Paid.off();
        }
    }

    /** The card spent 30 today; its trend opened from the detail screen (monthly or daily). */
    static ListView trend(boolean monthly) throws InterruptedException {
        SQLiteDatabase db = db();
        card(db);
        entry(db, TransactionType.EXPENSE, -30, 11, -1, System.currentTimeMillis());
        Activity detail = AccountDetailActivityTest.open(11).get();
        if (monthly) {
            detail.findViewById(R.id.trend_month_tv).performClick();
        }
        detail.findViewById(R.id.trend_more_tv).performClick();
        // Without the month tap, the trend screen opens in its daily form.
        return open(shadowOf(detail).getNextStartedActivity());
    }

    static ListView open(Intent intent) throws InterruptedException {
        ListView list = Robolectric.buildActivity(AccountTrendActivity.class, intent).setup().get().findViewById(R.id.lv);
        // The rows arrive from the app's own threads. Waiting for more than two rows ensures row
        // 1, which the tests read and tap, is a filled period row.
        await(() -> list.getAdapter().getCount() > 2);
        return list;
    }

    static Intent tap(ListView list, int row) {
        // Builds the row's view straight from the adapter and clicks it, without laying out the
        // list. The intent it starts is then popped from the shadow of the hosting activity.
        list.getAdapter().getView(row, null, list).performClick();
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    // The day-by-day balance of this month up to today, with each day's change; the balance
    // column and the drill-down are for members.
    @Test
    public void showsTheDailyTrendAndGatesTheDrillDown() throws Exception {
        ListView list = trend(false);
        // The header balance -150 is the card's seeded -120 plus today's -30.
        assertEquals("Balance of Account|-$150.00|", rows(list).get(0));
        String today = String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // The day label is zero-padded, which is why it is formatted with %02d above. For
        // non-members, the balance cell shows "Become a member", and tapping the row leads to the
        // membership screen.
        assertEquals(today + "|-$30.00|Become a member|", rows(list).get(1));
        assertEquals(VipMemberActivity.class.getName(), tap(list, 1).getComponent().getClassName());
    }

    // A member goes from a month of the year to its days, and from a day to its entries.
    @Test
    public void membersDrillDownToTheEntriesOfADay() throws Exception {
        Paid.on();
        paid = true;
        ListView year = trend(true);
        // The current month's row ends with its change, -30, and its closing balance, -150.
        assertTrue(rows(year).get(1), rows(year).get(1).endsWith("|-$30.00|-$150.00|"));
        Intent month = tap(year, 1);
        assertEquals(StatPeriod.MONTH.value, month.getIntExtra("dateMode", 0));
        // The month row reopens the same trend screen in month mode, so the open helper handles it
        // again before its day row is tapped.
        Intent day = tap(open(month), 1);
        assertEquals(TransactionsActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(1, ((TransactionFilter) day.getSerializableExtra("transactionView")).count(db()));
    }
}
