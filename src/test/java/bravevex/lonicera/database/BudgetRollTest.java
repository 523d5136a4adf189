/*
 * Checks that a ledger rebuild copies the previous month's budgets into the current month exactly
 * once. One budget of 500 is stored for last month and rebuild runs twice; the current month must
 * then hold a single budget of 500.
 */
package bravevex.lonicera.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.Budget;

@RunWith(RobolectricTestRunner.class)
public class BudgetRollTest {

    // A rebuild carries last month's budgets into a month that has none, once.
    @Test
    public void rebuildCarriesLastMonthsBudgetOver() {
        LoniceraApplication app = LoniceraApplication.getInstance();
        SQLiteDatabase db = app.getCurrentDatabase();
        Calendar last = Calendar.getInstance();
        // Setting day 1 before stepping back a month keeps the result from depending on how many
        // days either month has.
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.MONTH, -1);
        BudgetDao.insertBudget(db, new Budget(BudgetDao.generateId(db), last.get(Calendar.YEAR), last.get(Calendar.MONTH), -1, 500, 1));

        LedgerRebuilder.rebuild(app, db, "USD");
        // The second rebuild checks that the carry-over is not repeated: a duplicate would make
        // the count 2.
        LedgerRebuilder.rebuild(app, db, "USD");

        Calendar now = Calendar.getInstance();
        List<Budget> budgets = BudgetDao.getBudgets(db, now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        assertEquals(1, budgets.size());
        assertEquals(500, budgets.get(0).amount, 0.001);
    }
}
