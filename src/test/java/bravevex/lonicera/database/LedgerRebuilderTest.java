/*
 * Robolectric tests of LedgerRebuilder against the app's current book database. Helpers insert
 * accounts and transactions with fixed defaults, and rebuild runs the rebuilder in CNY. The tests
 * then read values the rebuild derives: current balances, the running balance stored on each
 * transaction, posted recurring entries, and budget and credit-bill reminders. Each test calls
 * rebuild after changing data and before reading those values.
 */
package bravevex.lonicera.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

@RunWith(RobolectricTestRunner.class)
public class LedgerRebuilderTest {

    private LoniceraApplication app;
    private SQLiteDatabase db;
    /**
     * Seconds since the epoch, taken when the test instance is built; every entry date is set
     * relative to it.
     */
    private final int now = (int) (System.currentTimeMillis() / 1000);

    @Before
    public void setUp() {
        app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        db = app.getCurrentDatabase();
    }

    private Account account(long id, AccountType type, double balance) {
        Account account = new Account(db, id, "A" + id, type, balance, Visibility.VISIBLE, "CNY");
        AccountDao.insertAccount(db, account);
        return account;
    }

    /**
     * Fills every field the tests rely on and returns the same object, so it also serves a
     * RecurringPlan. Both dates are one minute in the past, and callers pass -1 for the account
     * fields a type does not use.
     */
    private Transaction entry(Transaction t, TransactionType type, double amount, long account, long out, long in) {
        t.id = TransactionDao.newId(db);
        t.type = type;
        t.amount = amount;
        t.currencyCode = "CNY";
        t.accountId = account;
        t.outAccountId = out;
        t.inAccountId = in;
        t.categoryId = -1;
        t.datePosted = now - 60;
        t.createTime = now - 60;
        return t;
    }

    private void rebuild() {
        LedgerRebuilder.rebuild(app, db, "CNY");
    }

    // The current balance (nRealBalance; Account.balance is the opening balance).
    private double balance(long id) {
        return AccountDao.findById(db, id).income;
    }

    // Balances follow added, edited and deleted expenses, incomes and transfers.
    @Test
    public void balancesFollowEntriesAfterARebuild() {
        account(1, AccountType.CASH, 100);
        account(2, AccountType.DEBIT, 500);
        Transaction lunch = entry(new Transaction(), TransactionType.EXPENSE, -30, 1, -1, -1);
        TransactionDao.insert(db, lunch);
        TransactionDao.insert(db, entry(new Transaction(), TransactionType.INCOME, 200, 2, -1, -1));
        Transaction move = entry(new Transaction(), TransactionType.TRANSFER, 50, -1, 2, 1);
        TransactionDao.insert(db, move);
        rebuild();
        // Cash: 100 - 30 + 50 = 120. Debit: 500 + 200 - 50 = 650.
        assertEquals(120, balance(1), 0.001);
        assertEquals(650, balance(2), 0.001);

        lunch.amount = -10;
        TransactionDao.update(db, lunch);
        TransactionDao.deleteById(db, move.id);
        rebuild();
        // After the edit and the delete, cash is 100 - 10 = 90 and debit is 500 + 200 = 700.
        assertEquals(90, balance(1), 0.001);
        assertEquals(700, balance(2), 0.001);
    }

    // An entry put before ten others moves the balance shown after each of them.
    @Test
    public void anEarlierEntryMovesTheBalancesAfterTheLaterOnes() {
        account(1, AccountType.CASH, 100);
        Transaction last = null;
        for (int i = 0; i < 10; i++) {
            last = entry(new Transaction(), TransactionType.EXPENSE, -1, 1, -1, -1);
            // Ten expenses of -1, posted one second apart about ten minutes ago; after the last of
            // them the balance is 100 - 10 = 90.
            last.datePosted = now - 600 + i;
            TransactionDao.insert(db, last);
        }
        rebuild();
        // The test reads fee as the running balance stored after that entry.
        assertEquals(90, TransactionDao.findById(db, last.id).fee, 0.001);
        Transaction earlier = entry(new Transaction(), TransactionType.EXPENSE, -50, 1, -1, -1);
        // One hour earlier than all ten, so the -50 counts before them: 100 - 50 - 10 = 40 after
        // the last one.
        earlier.datePosted = now - 3600;
        TransactionDao.insert(db, earlier);
        rebuild();
        assertEquals(40, TransactionDao.findById(db, last.id).fee, 0.001);
    }

    // A daily plan posts each due day once; an overspent budget and a card whose bill
    // day is today show up as reminders.
    @Test
    public void duePlansPostOnceAndRemindersFollowTheData() {
        account(1, AccountType.CASH, 0);
        Account card = new Account(db, 2, "Card", AccountType.CREDIT, 0, Visibility.VISIBLE, "CNY");
        // sortOrder is set to today's day of month, which the test expects to be read as the
        // card's bill day.
        card.sortOrder = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        AccountDao.insertAccount(db, card);
        RecurringPlan plan = (RecurringPlan) entry(new RecurringPlan(), TransactionType.EXPENSE, -20, 1, -1, -1);
        plan.id = CycleTransactionDao.nextId(db);
        plan.name = "Bus";
        plan.cycle = RecurringPlan.Cycle.DAY;
        plan.maxCount = 10;
        // Starting two days and one minute ago gives three due days: two days ago, yesterday and
        // today. Each posts -20.
        plan.datePosted = now - 2 * 86400 - 60;
        CycleTransactionDao.save(db, plan);
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH);
        // A budget of 50 for this month; the three posts total 60, so it is overspent.
        BudgetDao.insertBudget(db, new Budget(BudgetDao.generateId(db), year, month, -1, 50, 1));

        rebuild();
        // A second rebuild must not post the plan again: the count stays 3 and cash stays at 3 ×
        // -20 = -60.
        rebuild();
        assertEquals(3, TransactionDao.countAll(db));
        assertEquals(-60, balance(1), 0.001);
        // The reminder queries take both the current database and the archive database.
        SQLiteDatabase read = app.getCurrentArchiveDatabase();
        assertEquals(1, ReminderCalculator.findBudgetReminders(db, read, year, month).size());
        assertEquals("Card", ReminderCalculator.findCreditBillingAccounts(db, read, year, month).get(0).getBilling().name);
    }
}
