/*
 * Robolectric test of the detail screen for a saved installment plan. Membership is switched on
 * before the test and off after it, because savePlan only stores a plan for a member. The test
 * saves 1200 over 6 periods with a 36 charge, opens the detail screen by the plan's id, then
 * checks the totals and rows, opens the purchase's entry, stops the plan, and finally deletes it.
 */
package bravevex.lonicera.activity.installment;

import static bravevex.lonicera.activity.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bravevex.lonicera.activity.account.Paid;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.TransactionFilter;

@RunWith(RobolectricTestRunner.class)
public class InstallmentDetailActivityTest {

    @Before
    public void signIn() throws Exception {
        Paid.on();
    }

    @After
    public void signOut() {
        Paid.off();
    }

    // The plan's total and periods, the booked purchase opening its entry; stopping drops the
    // booked entries and greys the button; deleting removes the plan.
    @Test
    public void showsStopsAndDeletesAPlan() {
        SQLiteDatabase db = db();
        card(db);
        // savePlan also rebuilds the ledger, so the purchase is already booked when the screen
        // opens.
        Installment plan = AddInstallmentActivityTest.savePlan(1200, 6);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallmentDetailActivity.class).putExtra("id", plan.id);
        ActivityController<InstallmentDetailActivity> c = Robolectric.buildActivity(InstallmentDetailActivity.class, intent).setup();
        InstallmentDetailActivity a = c.get();
        assertEquals("$1,200.00 (periods: 6)", text(a, R.id.title_tv));
        // 1200 principal plus the 36 charge gives 1236.
        assertEquals("$1,236.00", text(a, R.id.total_repayment_tv));
        ViewGroup periods = a.findViewById(R.id.lv);
        String rows = texts(periods);
        // Rows are read as label, date, amount and status; period 1 is 200 + 6 = 206.
        assertTrue(rows, rows.matches("Installment purchase\\|[^|]+\\|\\$1,200\\.00\\|Recorded\\|Period 1\\|[^|]+\\|\\$206\\.00\\|Not recorded\\|.*"));

        periods.getChildAt(0).performClick();
        // The purchase row opens a transaction list whose filter matches exactly the one booked
        // purchase.
        TransactionFilter entry = (TransactionFilter) shadowOf(a).getNextStartedActivity().getSerializableExtra("transactionView");
        assertEquals(1, entry.count(db));

        a.findViewById(R.id.stop_tv).performClick();
        dialog().findViewById(R.id.done_tv).performClick();
        // Pausing and resuming reloads the screen, so the stopped state is shown.
        c.pause().resume();
        assertEquals("Stopped", text(a, R.id.stop_tv));
        assertFalse(a.findViewById(R.id.stop_tv).isEnabled());
        assertTrue(InstallmentDao.getById(db, plan.id).enabled);
        // Stopping removes the entries the plan had booked on the card.
        assertEquals(0, TransactionDao.listByAccount(db, 11, 10).size());

        icon(a, R.drawable.ic_delete_black_24dp).performClick();
        dialog().findViewById(R.id.done_tv).performClick();
        assertNull(InstallmentDao.getById(db, plan.id));
        // Deleting the plan also closes the screen.
        assertTrue(a.isFinishing());
    }
}
