/*
 * Robolectric tests for recurring plans: the plan list, the editor with its expense and transfer
 * pages, the membership check on transfer charges, and the plan card's menu. Plans are written
 * straight into the current database through plan, activities are built with Robolectric, and
 * results are checked through the DAOs. setUp makes AsyncTask work run inline, so saves and
 * postings finish before the next assertion, and provides two USD accounts. member writes both the
 * stat record and the membership, so isPaidMember follows the flag it is given.
 */
package bravevex.lonicera.activity.cycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static bravevex.lonicera.activity.Screen.await;
import static bravevex.lonicera.activity.Screen.dialog;
import static bravevex.lonicera.activity.Screen.find;
import static bravevex.lonicera.activity.Screen.idle;
import static bravevex.lonicera.activity.Screen.next;
import static bravevex.lonicera.activity.Screen.shows;
import static bravevex.lonicera.activity.Screen.sleep;
import static bravevex.lonicera.activity.Screen.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.main.panel.LoanCard;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.CycleTransactionDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.widget.AmountCheckedDialog;

@RunWith(RobolectricTestRunner.class)
public class CycleTransactionTest {

    private LoniceraApplication app;
    private SQLiteDatabase db;
    private Account wallet;
    private Account bank;

    @Before
    public void setUp() {
        // Paused AsyncTask background work runs synchronously on the calling thread, so no test
        // has to wait for a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = LoniceraApplication.getInstance();
        db = app.getCurrentDatabase();
        // Both accounts use USD, the currency every plan here is created in; getOrCreate returns
        // the existing row when setUp runs twice.
        wallet = AccountDao.getOrCreateAccount(db, AccountType.CASH, "Wallet", "USD");
        bank = AccountDao.getOrCreateAccount(db, AccountType.DEBIT, "Bank", "USD");
    }

    /**
     * Builds and saves a plan on the wallet: start is in milliseconds but stored as whole seconds,
     * max is the run limit and done the runs already made, so done equal to max is a finished
     * plan. The id is taken from nextId before saving.
     */
    private RecurringPlan plan(String name, TransactionType type, double amount, long start, RecurringPlan.Cycle cycle, int max, int done) {
        RecurringPlan p = new RecurringPlan();
        p.id = CycleTransactionDao.nextId(db);
        p.name = name;
        p.type = type;
        p.amount = amount;
        p.currencyCode = "USD";
        p.accountId = wallet.id;
        p.datePosted = (int) (start / 1000);
        p.cycle = cycle;
        p.maxCount = max;
        p.generatedCount = done;
        CycleTransactionDao.save(db, p);
        return p;
    }

    // All plans, soonest next run first, finished ones last; a row opens the plan in the editor.
    @Test
    public void listShowsPlansByNextRun() {
        // One day in milliseconds.
        long day = 86400000L;
        // Next runs: Rent in 20 days, Salary in 3 days, so Salary sorts first; Gym has made 2 of 2
        // runs, so it is finished and goes last even though it started 100 days ago.
        plan("Rent", TransactionType.EXPENSE, -900, System.currentTimeMillis() + 20 * day, RecurringPlan.Cycle.MONTH, 12, 0);
        plan("Gym", TransactionType.EXPENSE, -30, System.currentTimeMillis() - 100 * day, RecurringPlan.Cycle.MONTH, 2, 2);
        plan("Salary", TransactionType.INCOME, 3000, System.currentTimeMillis() + 3 * day, RecurringPlan.Cycle.WEEK, 4, 0);
        CycleTransactionActivity a = Robolectric.buildActivity(CycleTransactionActivity.class).setup().get();

        ListView list = a.findViewById(R.id.lv);
        assertEquals(3, list.getCount());
        assertEquals("Salary", ((RecurringPlan) list.getItemAtPosition(0)).name);
        assertEquals("Rent", ((RecurringPlan) list.getItemAtPosition(1)).name);
        // getView builds the row straight from the adapter, so its content can be checked whether
        // or not the row is laid out.
        View last = list.getAdapter().getView(2, null, list);
        assertTrue(shows(last, "Gym") && shows(last, "Finished") && shows(last, "2/2"));
        // Salary's amount is shown with the dollar sign and a thousands separator.
        assertTrue(shows(list.getAdapter().getView(0, null, list), "$3,000.00"));

        // A click on a freshly built row view still fires the row's listener, which starts the
        // editor with that plan.
        list.getAdapter().getView(1, null, list).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AddCycleTransactionActivity.class.getName(), next.getComponent().getClassName());
        // The editor receives the whole plan under "old", not just its id.
        assertEquals("Rent", ((RecurringPlan) next.getSerializableExtra("old")).name);
    }

    // A new expense plan is saved in the book's currency, named after its category, and
    // its first run (starting today) is posted at once by the refresh; without a repeat count it is
    // refused.
    @Test
    public void newExpensePlanIsSavedAndPosted() {
        AddCycleTransactionActivity a = Robolectric.buildActivity(AddCycleTransactionActivity.class).setup().get();
        // A new plan's editor offers three pages; a restarted plan gets only one, as the card test
        // shows.
        assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        BaseCycleFragment expense = page(a, ExpenseCycleFragment.class);
        // Request code 101 with a value and currency hands the page 120 USD, as the amount input
        // would; being an expense, it is stored as −120.
        expense.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("value", 120.0).putExtra("currencyCode", "USD"));

        // Saving without a repeat count is refused, and nothing reaches the database.
        a.findViewById(R.id.save_btn).performClick();
        assertEquals(a.getString(R.string.cycle_times_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, CycleTransactionDao.count(db));

        tap(expense.getView(), "Repeat times");
        tap(dialog(), "Times: 3");
        // The pause keeps this save click well apart from the refused one just before.
        sleep(1100);
        a.findViewById(R.id.save_btn).performClick();
        idle();

        // generatedCount is already 1 because the plan starts today and its first run is posted as
        // soon as it is saved.
        RecurringPlan saved = CycleTransactionDao.listAll(db).get(0);
        assertEquals("Food", saved.name);
        assertEquals("USD", saved.currencyCode);
        assertEquals(-120, saved.amount, 0.001);
        assertEquals(3, saved.maxCount);
        assertEquals(1, saved.generatedCount);
        List<Transaction> posted = TransactionDao.listAllByDate(db);
        assertEquals(1, posted.size());
        // The posted entry points back to its plan through parentId.
        assertEquals(saved.id, posted.get(0).parentId);
        assertTrue(a.isFinishing());
    }

    // A transfer plan's charge is for paid members only (the membership page opens instead);
    // a paid member's charge is kept and booked on each run; both accounts must differ.
    @Test
    public void transferChargeNeedsMembership() throws Exception {
        member(false);
        // setUp runs again after the membership change, so the app, database and accounts are
        // fetched afresh.
        setUp();
        AddCycleTransactionActivity a = Robolectric.buildActivity(AddCycleTransactionActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Only created once the pager shows page 2, the transfer page selected just before.
        BaseCycleFragment transfer = page(a, TransferCycleFragment.class);
        // The page's own plan object is edited directly below, in place of filling in its fields.
        RecurringPlan p = (RecurringPlan) transfer.getTransaction();

        enterCharge(transfer, "2");
        assertEquals(VipMemberActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A non-member's charge is not kept on the plan.
        assertFalse(p.keepRate);

        // Wallet on both sides of the transfer must be refused at save.
        p.toAccount = wallet;
        p.relatedAccount = wallet;
        p.outAccountId = wallet.id;
        p.inAccountId = wallet.id;
        p.maxCount = 2;
        p.amount = 50;
        a.findViewById(R.id.save_btn).performClick();
        assertEquals(a.getString(R.string.trans_transfer_can_not_same_account), ShadowToast.getTextOfLatestToast());

        member(true);
        enterCharge(transfer, "2");
        // For a paid member the charge is kept in exchangeRate as its negative, so 2 entered is
        // stored as −2.
        assertTrue(p.keepRate);
        assertEquals(-2, p.exchangeRate, 0.001);
        // The receiving side now moves to the bank, so the two accounts differ and the save can go
        // through.
        p.relatedAccount = bank;
        p.inAccountId = bank.id;
        sleep(1100);
        a.findViewById(R.id.save_btn).performClick();
        idle();

        // The plan starts today, so saving it posts its first run at once.
        assertEquals(1, CycleTransactionDao.listAll(db).get(0).generatedCount);
        // the transfer and its handling charge on the sending account
        assertEquals(-52, AccountDao.findById(db, wallet.id).income, 0.001);
        assertEquals(50, AccountDao.findById(db, bank.id).income, 0.001);
    }

    // The card's menu skips one run, runs the rest now, restarts a finished plan in the
    // editor and deletes a plan (its entries stay).
    @Test
    public void cardMenuSkipsRunsRestartsAndDeletes() throws Exception {
        // Rent starts tomorrow and runs three times, with none made yet.
        RecurringPlan p = plan("Rent", TransactionType.EXPENSE, -900, System.currentTimeMillis() + 86400000L, RecurringPlan.Cycle.MONTH, 3, 0);
        CycleTransactionActivity host = Robolectric.buildActivity(CycleTransactionActivity.class).setup().get();
        // The card is built on the list activity, which gives it a host for its dialogs and for
        // starting the editor.
        LoanCard card = new LoanCard(host);

        menu(card, "0/3", "Skip once");
        // Skipping counts one run without posting any entry.
        assertEquals(1, CycleTransactionDao.getCycleTransaction(db, p.id).generatedCount);
        assertEquals(0, TransactionDao.countAll(db));

        menu(card, "1/3", "Run now");
        tap(dialog(), "Run now");
        idle();
        // Running now posts the two remaining runs at once: 1/3 becomes 3/3 and two entries exist.
        assertTrue(CycleTransactionDao.getCycleTransaction(db, p.id).isFinished());
        assertEquals(2, TransactionDao.countAll(db));

        menu(card, "3/3", "Restart");
        tap(dialog(), "Restart");
        AddCycleTransactionActivity editor = next(host, AddCycleTransactionActivity.class);
        // Restarting opens the editor with a single page, not the three of a new plan.
        assertEquals(1, ((ViewPager) editor.findViewById(R.id.pager)).getAdapter().getCount());
        editor.findViewById(R.id.save_btn).performClick();
        idle();
        RecurringPlan restarted = CycleTransactionDao.getCycleTransaction(db, p.id);
        // Saving the restarted plan resets its count and posts one new run, so it reads 1 and is
        // no longer finished.
        assertEquals(1, restarted.generatedCount);
        assertFalse(restarted.isFinished());

        menu(card, "1/3", "Delete");
        tap(dialog(), "Delete");
        assertNull(CycleTransactionDao.getCycleTransaction(db, p.id));
        // Deleting the plan keeps its three entries: two from running it now and one from the
        // restart.
        assertEquals(3, TransactionDao.countAll(db));
    }

    private void enterCharge(BaseCycleFragment transfer, String amount) {
        // The tap opens the charge dialog with a number keyboard shown on top of it.
        tap(transfer.getView(), "Handling charge");
        // the charge dialog, under the number keyboard it opens
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs from earlier calls stay in getShownDialogs, so isShowing picks out the
            // dialog open right now.
            if (d instanceof AmountCheckedDialog && d.isShowing()) {
                ((EditText) d.findViewById(R.id.value_et)).setText(amount);
                // Done hands the entered charge back to the page; idle then runs whatever it
                // posted to the main looper.
                d.findViewById(R.id.done_tv).performClick();
            }
        }
        idle();
    }

    /** Reloads the card until a row shows the text, taps that row and then the menu item. */
    private void menu(LoanCard card, String row, String item) {
        card.refresh();
        // Row labels read "made/max", such as "0/3", so waiting for the expected label also
        // confirms the previous step's count has been reloaded.
        await(() -> find(card, row) != null);
        tap(card, row);
        tap(dialog(), item);
    }

    // Test-only membership state: a signed-in user (with a book of its own) whose membership and
    // stat record are valid or not.
    private void member(boolean valid) throws Exception {
        // The stat record goes to the default backup database with the same validity flag as the
        // membership below.
        JsonCacheDao.saveStat(app.getDefaultBackupDatabase(), new StatInfo(new JSONObject().put("id", 1).put("isValid", valid)));
        UserAccount user = new UserAccount();
        user.userId = 7;
        user.token = "t";
        app.getSettings().setUserAccount(user);
        long now = System.currentTimeMillis();
        // The membership expires one day from now, so only the isValid flag decides whether it
        // counts.
        app.getAccount().saveVeryUser(new Membership(new JSONObject().put("id", 1).put("userId", 7).put("platform", 1)
                .put("isValid", valid).put("isPermanent", false).put("expired", now + 86400000L)
                .put("createTime", now).put("updateTime", now)));
        // Guards the rest of the test: the settings must report exactly the membership state
        // requested.
        assertEquals(valid, app.getSettings().isPaidMember());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(AddCycleTransactionActivity a, Class<T> type) {
        // Returns the first fragment of the given type that the manager currently holds, and
        // throws if the pager has not created that page.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no page " + type);
    }
}
