/*
 * Checks the savings panel and the day, month and year saving screens against one budget and one
 * expense. The panel is hosted by a BlenderListActivity, and the screens it launches are read from
 * that host with Screen.next. The transaction goes straight into the current database, and the
 * ledger is rebuilt so that the panel and screens see it. Expected figures are worked out from the
 * current date, so the test holds on any day of the month.
 */
package bravevex.lonicera.activity.saving;

import static bravevex.lonicera.activity.Screen.next;
import static bravevex.lonicera.activity.Screen.root;
import static bravevex.lonicera.activity.Screen.shows;
import static bravevex.lonicera.activity.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.main.panel.SavingPanel;
import bravevex.lonicera.activity.repayment.BlenderListActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.database.LedgerRebuilder;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.FormatUtils;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {

    // Without a budget the panel asks for one; with 100 a day budgeted and 20 spent today it
    // shows what was saved today, this month and this year, and each opens its screen (the year
    // opens a month, the month a day).
    @Test
    public void savingsOfTodayMonthAndYear() {
        LoniceraApplication app = LoniceraApplication.getInstance();
        SQLiteDatabase db = app.getCurrentDatabase();
        // The panel needs a host activity, and the screens it opens are started from this host.
        BlenderListActivity host = Robolectric.buildActivity(BlenderListActivity.class).setup().get();
        SavingPanel panel = new SavingPanel(host);
        panel.refresh();
        // With no budget yet, the today field shows the request-budget string instead of an
        // amount.
        assertEquals(host.getString(R.string.saving_request_budget), ((TextView) panel.findViewById(R.id.saving_today_tv)).getText());

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int today = now.get(Calendar.DAY_OF_MONTH);
        // The monthly amount is 100 times the days in this month, so the daily share is 100; in a
        // 31-day month it is 3100.
        BudgetDao.insertBudget(db, new Budget(BudgetDao.generateId(db), year, month, -1, 100 * now.getActualMaximum(Calendar.DAY_OF_MONTH), 1));
        Transaction lunch = new Transaction();
        lunch.id = TransactionDao.newId(db);
        lunch.type = TransactionType.EXPENSE;
        // Expenses are stored as negative amounts.
        lunch.amount = -20;
        lunch.currencyCode = "USD";
        lunch.accountId = AccountDao.getOrCreateAccount(db, AccountType.CASH, "Wallet", "USD").id;
        // datePosted is in epoch seconds and set to now, so the expense falls on today.
        lunch.datePosted = (int) (System.currentTimeMillis() / 1000);
        lunch.createTime = lunch.datePosted;
        TransactionDao.insert(db, lunch);
        // Rebuilding the ledger makes the new transaction count in what the panel reads.
        LedgerRebuilder.rebuild(app, db, "USD");

        panel.refresh();
        // Month savings are 100 for each day up to today minus the 20 spent, e.g. on the 10th 1000
        // - 20 = 980.
        String saved = FormatUtils.formatCurrency(app, 100 * today - 20, 2, "$");
        // Today's saving is the daily 100 minus the 20 spent.
        assertEquals("$80.00", ((TextView) panel.findViewById(R.id.saving_today_tv)).getText());
        assertEquals(saved, ((TextView) panel.findViewById(R.id.saving_month_tv)).getText());

        panel.findViewById(R.id.saving_today_ll).performClick();
        DaySavingActivity day = next(host, DaySavingActivity.class);
        // The day screen shows the 100 budget, the 20 spent and the -20 entry.
        assertTrue(shows(root(day), "$100.00") && shows(root(day), "$20.00") && shows(root(day), "-$20.00"));

        panel.findViewById(R.id.saving_year_ll).performClick();
        YearSavingActivity yearScreen = next(host, YearSavingActivity.class);
        // The year screen shows the same figure as the month, since only this month has a budget.
        assertTrue(shows(root(yearScreen), saved));
        // Month rows are found by their formatted year-month label.
        tap(root(yearScreen), FormatUtils.formatYearMonth(app, year, month));
        MonthSavingActivity monthScreen = next(yearScreen, MonthSavingActivity.class);
        assertTrue(shows(root(monthScreen), saved));
        // Day rows are labelled with the date followed by its short weekday.
        tap(root(monthScreen), FormatUtils.formatDate(app, year, month, today) + " "
                + FormatUtils.formatWeekdayOfDate(app, year, month, today, false));
        assertTrue(shows(root(next(monthScreen, DaySavingActivity.class)), "-$20.00"));
    }
}
