/*
 * Robolectric test of a card's installment list. Two plans are saved through
 * AddInstallmentActivityTest.savePlan, with membership switched on around the test. The list is
 * laid out by hand, then the test checks the row order, drives the drag callback directly to
 * reorder, and checks that tapping a row opens that plan.
 */
package bravevex.lonicera.activity.installment;

import static bravevex.lonicera.activity.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import bravevex.lonicera.activity.account.Paid;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.model.Installment;

@RunWith(RobolectricTestRunner.class)
public class InstallmentListActivityTest {

    @Before
    public void signIn() throws Exception {
        Paid.on();
    }

    @After
    public void signOut() {
        Paid.off();
    }

    /**
     * Gives the RecyclerView a fixed 720x2000 size and lays it out, so it creates its child rows
     * without a real window.
     */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
    }

    // The card's plans, ongoing first, newest first; dragging one over another keeps the new
    // order; a row opens the plan.
    @Test
    public void listsAndReordersTheCardsPlans() throws Exception {
        card(db());
        Installment older = AddInstallmentActivityTest.savePlan(1200, 6);
        // Saves the two plans more than a second apart, so the newest-first order can tell them
        // apart.
        Thread.sleep(1100);
        Installment newer = AddInstallmentActivityTest.savePlan(300, 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallmentListActivity.class).putExtra("accountId", 11L);
        InstallmentListActivity a = Robolectric.buildActivity(InstallmentListActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.lv);
        layout(list);
        // Three children: the two plan rows are the first two.
        assertEquals(3, list.getChildCount());
        // Rows are read as amount, card, repaid periods out of total, and state; the newer 300
        // plan comes first.
        assertEquals("$300.00 (periods: 3)|Visa|0/3|Ongoing|", texts(list.getChildAt(0)));
        assertEquals("$1,200.00 (periods: 6)|Visa|0/6|Ongoing|", texts(list.getChildAt(1)));

        // Reads the screen's touchHelper field and the callback inside ItemTouchHelper by
        // reflection, so the move can be triggered without touch events.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "touchHelper"), "mCallback");
        // Moving row 0 onto row 1 swaps the two plans and stores the new order.
        drag.onMove(list, list.getChildViewHolder(list.getChildAt(0)), list.getChildViewHolder(list.getChildAt(1)));
        assertEquals(older.id, InstallmentDao.listByAccount(db(), 11, -1).get(0).id);

        // Lays the list out again, so its view holders match the adapter after the move.
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The first row is now the older plan, and its id goes to the detail screen in the "id"
        // extra.
        assertEquals(older.id, shadowOf(a).getNextStartedActivity().getLongExtra("id", 0));
        assertEquals(newer.id, InstallmentDao.listByAccount(db(), 11, -1).get(1).id);
    }
}
