package bravevex.lonicera.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.TransactionType;

@RunWith(RobolectricTestRunner.class)
public class LedgerRebuilderTest {

    // J69: a rebuild posts every due run of a plan once (the next rebuild posts none again), rebuilds
    // the account's balance from them, and carries last month's budget into this month.
    @Test
    public void rebuildPostsDueRunsOnceAndRollsBudgets() {
        LoniceraApplication app = LoniceraApplication.getInstance();
        SQLiteDatabase db = app.getCurrentDatabase();
        Account wallet = AccountDao.getOrCreateAccount(db, AccountType.CASH, "Wallet", "USD");

        RecurringPlan plan = new RecurringPlan();
        plan.id = CycleTransactionDao.nextId(db);
        plan.type = TransactionType.EXPENSE;
        plan.amount = -10;
        plan.currencyCode = "USD";
        plan.accountId = wallet.id;
        plan.cycle = RecurringPlan.Cycle.WEEK;
        plan.maxCount = 10;
        // runs 15, 8 and 1 days ago are due; the next is in 6 days
        plan.datePosted = (int) ((System.currentTimeMillis() - 15 * 86400000L) / 1000);
        CycleTransactionDao.save(db, plan);

        Calendar last = Calendar.getInstance();
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.MONTH, -1);
        BudgetDao.insertBudget(db, new Budget(BudgetDao.generateId(db), last.get(Calendar.YEAR), last.get(Calendar.MONTH), -1, 500, 1));

        LedgerRebuilder.rebuild(app, db, "USD");
        LedgerRebuilder.rebuild(app, db, "USD");

        assertEquals(3, CycleTransactionDao.getCycleTransaction(db, plan.id).generatedCount);
        assertEquals(3, TransactionDao.countAll(db));
        assertEquals(-30, AccountDao.findById(db, wallet.id).income, 0.001);
        Calendar now = Calendar.getInstance();
        List<Budget> budgets = BudgetDao.getBudgets(db, now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        assertEquals(1, budgets.size());
        assertEquals(500, budgets.get(0).amount, 0.001);
    }

    // The next run counts from the first date: a plan started on 31 January runs on the last day of
    // February and then on 31 March again.
    @Test
    public void monthlyRunsKeepTheirDayOfMonth() {
        RecurringPlan plan = new RecurringPlan();
        plan.maxCount = 3;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2023, Calendar.JANUARY, 31, 9, 0);
        plan.datePosted = (int) (c.getTimeInMillis() / 1000);
        plan.advance();
        c.setTimeInMillis(plan.nextTime());
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(28, c.get(Calendar.DAY_OF_MONTH));
        plan.advance();
        c.setTimeInMillis(plan.nextTime());
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
        plan.advance();
        assertEquals(-1, plan.nextTime());
    }
}
