/*
 * Fills the current book's database with one case of each reminder kind the alert screen lists,
 * opens AlertActivity, and checks the rows, their text, their unread dots, "mark all read" and the
 * screen a row opens. StatReportsTest.seedBook provides the base book. The helpers here then add
 * credit cards and loans, and the test adds a budget, an expense, an earlier income and a
 * recurring plan. LedgerRebuilder.rebuild must run after all of these and before the screen opens.
 * ReminderCalculator.countPendingReminders is checked next to the dots, so the stored read state
 * and the view must agree. Reminders load in the background, so open polls until rows appear.
 */
package bravevex.lonicera.activity.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import bravevex.lonicera.activity.budget.BudgetDetailActivity;
import bravevex.lonicera.activity.stat.StatReportsTest;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.BlenderDao;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.database.CycleTransactionDao;
import bravevex.lonicera.database.LedgerRebuilder;
import bravevex.lonicera.database.ReminderCalculator;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Account2;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.FormatUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AlertActivityTest {

    /**
     * Current book's main database, assigned only after seedBook; card and loan write into it, so
     * they must run after that assignment.
     */
    private SQLiteDatabase db;

    /**
     * Inserts a USD credit card with balance 0 whose billing and repayment day are both the given
     * day of the month. With today's day, as Visa gets, both the "Billing day" and the "Repayment
     * day" reminders are expected.
     */
    private void card(long id, String name, int day) {
        Account card = new Account(db, id, name, AccountType.CREDIT, 0, Visibility.VISIBLE, "USD");
        card.sortOrder = day; // billing day
        card.parentId = day; // repayment day
        AccountDao.insertAccount(db, card);
    }

    /**
     * Records a loan as a person row, a Transfer debt that points to that person, and one transfer
     * transaction. Account 1 is on the side where money enters for borrowing or leaves for
     * lending, and the other side is -1. The transaction holds the debt id in debtId, the person
     * id in installmentId and the due time in milliseconds in refundOfId.
     */
    private void loan(Transfer.TransferType type, TransactionSubtype subtype, String who, double amount, long due) {
        Account2 person = new Account2(db, who);
        BlenderDao.insert(db, person);
        Transfer loan = new Transfer(RepaymentDao.newId(db), who, type, person.id);
        RepaymentDao.insert(db, loan);
        Transaction t = new Transaction();
        t.id = TransactionDao.newId(db);
        t.type = TransactionType.TRANSFER;
        t.subtype = subtype;
        t.amount = amount;
        t.currencyCode = "USD";
        t.accountId = -1;
        t.inAccountId = subtype == TransactionSubtype.TRANSFER_BORROWING ? 1 : -1;
        t.outAccountId = subtype == TransactionSubtype.TRANSFER_LENDING ? 1 : -1;
        t.categoryId = -1;
        t.debtId = loan.id;
        t.installmentId = person.id;
        t.refundOfId = due;
        // In Unix seconds, now/1000 - 86400, so the transaction is posted one day ago.
        t.datePosted = (int) (System.currentTimeMillis() / 1000) - 86400;
        t.createTime = t.datePosted;
        TransactionDao.insert(db, t);
    }

    /**
     * Builds every row view from the adapter, so rows below the visible part count too. For
     * dot_view each entry is "true" or "false" for a visible dot; for any other id it is the
     * TextView text.
     */
    private static List<String> rows(AlertActivity alert, int id) {
        ListView list = alert.findViewById(R.id.alert_lv);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(id == R.id.dot_view ? String.valueOf(row.findViewById(id).getVisibility() == View.VISIBLE)
                    : ((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static AlertActivity open() throws InterruptedException {
        AlertActivity alert = StatReportsTest.open(AlertActivity.class, new Intent(StatReportsTest.app, AlertActivity.class));
        ListView list = alert.findViewById(R.id.alert_lv);
        // Idles the main looper every 20 ms until the adapter has rows, and fails with "no
        // reminders loaded" after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; list.getAdapter().getCount() == 0; Thread.sleep(20)) {
            assertTrue("no reminders loaded", System.currentTimeMillis() < end);
            StatReportsTest.idle();
        }
        return alert;
    }

    // Card billing/repayment days, loans due, an overrun budget, a spending spike, income and surplus
    // falls and posted plans are listed unread; "mark all read" reads them all, a row opens what it is about.
    @Test
    public void remindersListedMarkedReadAndOpened() throws Exception {
        StatReportsTest.seedBook();
        db = StatReportsTest.app.getCurrentDatabase();
        Calendar now = Calendar.getInstance();
        // Today's day of the month puts Visa's billing and repayment days inside the reminder
        // window.
        card(3, "Visa", now.get(Calendar.DAY_OF_MONTH));
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 8);
        card(4, "Amex", later.get(Calendar.DAY_OF_MONTH)); // beyond the 7 days ahead: no reminder
        // Tom's borrowing is due in 2 days (2 × 86400000 ms) and Ann's lending fell due a day ago;
        // both must be listed.
        loan(Transfer.TransferType.BORROWING, TransactionSubtype.TRANSFER_BORROWING, "Tom", 200,
                System.currentTimeMillis() + 2 * 86400000L);
        loan(Transfer.TransferType.LENDING, TransactionSubtype.TRANSFER_LENDING, "Ann", 80,
                System.currentTimeMillis() - 86400000L);
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH);
        // A budget of 50 for the current month; the test expects this month's spending to exceed
        // it and produce "Over budget".
        BudgetDao.insertBudget(db, new Budget(BudgetDao.generateId(db), year, month, -1, 50, 1));
        StatReportsTest.entry(TransactionType.EXPENSE, -20, 1, StatReportsTest.food, -1, year, month, 3);
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MONTH, -2);
        // An income of 500 two months back, against which "Income fell" and "Surplus fell"
        // compare; their expected text names that month.
        StatReportsTest.entry(TransactionType.INCOME, 500, 2, -1, -1, before.get(Calendar.YEAR), before.get(Calendar.MONTH), 5);
        // A daily expense plan capped at one posting and started a minute ago, so the rebuild
        // posts it once and a "Recurring transactions" row appears.
        RecurringPlan plan = new RecurringPlan();
        plan.id = CycleTransactionDao.nextId(db);
        plan.name = "Bus";
        plan.type = TransactionType.EXPENSE;
        plan.amount = -2;
        plan.currencyCode = "USD";
        plan.accountId = 1;
        plan.categoryId = -1;
        plan.cycle = RecurringPlan.Cycle.DAY;
        plan.maxCount = 1;
        plan.datePosted = (int) (System.currentTimeMillis() / 1000) - 60;
        plan.createTime = plan.datePosted;
        CycleTransactionDao.save(db, plan);
        LedgerRebuilder.rebuild(StatReportsTest.app, db, "USD");

        AlertActivity alert = open();
        List<String> titles = rows(alert, R.id.title_tv);
        // Nine rows, one for each expected title, so the Amex card adds none.
        assertEquals(9, titles.size());
        for (String title : new String[]{"Recurring transactions", "Billing day", "Repayment day", "Borrowing due",
                "Lending due", "Over budget", "High spending", "Income fell", "Surplus fell"}) {
            assertTrue(titles.toString(), titles.contains(title));
        }
        List<String> contents = rows(alert, R.id.content_tv);
        // The billing sentence gives today's day through formatOrdinalDay, so the expected text
        // changes with the date the test runs.
        assertEquals("The bill of Visa is due on the "
                + FormatUtils.formatOrdinalDay(alert, now.get(Calendar.DAY_OF_MONTH)) + ".",
                contents.get(titles.indexOf("Billing day")));
        assertTrue(contents.toString(), contents.get(titles.indexOf("Borrowing due")).startsWith("You owe Tom $200.00"));
        assertTrue(contents.toString(), contents.get(titles.indexOf("Lending due")).startsWith("Ann owes you $80.00"));
        assertTrue(contents.toString(), contents.get(titles.indexOf("Over budget"))
                .startsWith("The budget Total budget of $50.00 is exceeded."));
        String twoMonthsAgo = " less than in " + FormatUtils.formatMonthName(alert, before.get(Calendar.MONTH)) + ".";
        assertTrue(contents.toString(), contents.get(titles.indexOf("Income fell")).endsWith(twoMonthsAgo));
        assertTrue(contents.toString(), contents.get(titles.indexOf("Surplus fell")).endsWith(twoMonthsAgo));
        String posted = contents.get(titles.indexOf("Recurring transactions"));
        // The posted-plan text names the type and the quoted plan name, contains no "::", and must
        // not start with a digit.
        assertTrue(posted, posted.contains("recurring Expense \"Bus\"") && !posted.contains("::")
                && !Character.isDigit(posted.charAt(0)));
        // Every dot is visible, so every reminder starts unread, and the pending count agrees at
        // 9.
        assertFalse(rows(alert, R.id.dot_view).contains("false"));
        int monthStart = StatReportsTest.app.getCurrentBook().getMonthStart();
        SQLiteDatabase read = StatReportsTest.app.getCurrentArchiveDatabase();
        assertEquals(9, ReminderCalculator.countPendingReminders(db, read, monthStart));

        // The "mark all read" action is found by its icon; afterwards no dot shows and the pending
        // count is 0.
        StatReportsTest.tapAction(alert, R.drawable.ic_done_all_black_24dp);
        assertFalse(rows(alert, R.id.dot_view).contains("true"));
        assertEquals(0, ReminderCalculator.countPendingReminders(db, read, monthStart));
        // Reopening the screen checks that the read state was stored and not only drawn.
        alert = open();
        assertFalse(rows(alert, R.id.dot_view).contains("true"));

        ListView list = alert.findViewById(R.id.alert_lv);
        int row = rows(alert, R.id.title_tv).indexOf("Over budget");
        // Clicks the built view of the "Over budget" row; the next started screen must be
        // BudgetDetailActivity.
        list.getAdapter().getView(row, null, list).performClick();
        assertEquals(BudgetDetailActivity.class.getName(),
                shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
    }
}
