/*
 * End-to-end tests of the statistics reports against a seeded book. `seedBook()` waits for the
 * book's initial chunks, then adds two accounts, a project and ten entries, and rebuilds the
 * ledger. Each test opens a report with the extras it accepts and checks the totals and rows it
 * shows. The view helpers read what is on screen (a showing dialog takes precedence), tap by text
 * or id as a finger would, and advance the main looper so posted work runs. Tapped rows are
 * checked through the filter in the intent they start. The static `app`, `db` and category ids are
 * shared by `seedBook`, `entry` and the tests, so `seedBook` must run first, as `setUp` does.
 */
package bravevex.lonicera.activity.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.accountbook.chunk.BookChunkDao;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.LedgerRebuilder;
import bravevex.lonicera.database.ProjectDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

/** The seven reports of the Statistics tab, opened with the extras ActivityNavigator passes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StatReportsTest {

    /**
     * Set by `seedBook()`; `entry()` writes through `db`, so `seedBook` must run before any direct
     * call to `entry`.
     */
    public static LoniceraApplication app;
    static SQLiteDatabase db;
    public static long food, lunch, transport;
    static Project trip;

    /** A book with two accounts, a project and entries this month, last month and in March/April 2024. */
    public static void seedBook() throws Exception {
        app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        SQLiteDatabase chunks = app.getLedgerDatabaseByName(app.getCurrentBook().id);
        db = app.getCurrentDatabase();
        // Polls every 20 ms, for at most 20 s, until the book's initial chunks exist; inserting
        // accounts or looking up the default categories before that would find nothing.
        for (long end = System.currentTimeMillis() + 20000; !BookChunkDao.hasInitChunks(chunks); Thread.sleep(20)) {
            assertTrue("book not seeded", System.currentTimeMillis() < end);
        }
        AccountDao.insertAccount(db, new Account(db, 1, "Wallet", AccountType.CASH, 500, Visibility.VISIBLE, "USD"));
        AccountDao.insertAccount(db, new Account(db, 2, "Bank", AccountType.DEBIT, 1000, Visibility.VISIBLE, "USD"));
        food = CategoryDao.findTopLevelByName(db, TransactionType.EXPENSE, "Food").categoryId;
        // Lunch is created as a child of Food, so reports that fold subcategories count it under
        // Food.
        lunch = CategoryDao.getOrCreate(db, TransactionType.EXPENSE, food, "Lunch").categoryId;
        transport = CategoryDao.findTopLevelByName(db, TransactionType.EXPENSE, "Transport").categoryId;
        long salary = CategoryDao.getFirstByType(db, TransactionType.INCOME).categoryId;
        trip = new Project(ProjectDao.newId(db), "Trip");
        ProjectDao.insert(db, trip);

        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so the month values below are 2 for March and 3 for
        // April.
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH);
        entry(TransactionType.EXPENSE, -30, 1, food, trip.id, year, month, 1);
        entry(TransactionType.EXPENSE, -20, 1, lunch, -1, year, month, 2);
        entry(TransactionType.EXPENSE, -60, 2, transport, trip.id, year, month, 2);
        entry(TransactionType.INCOME, 3000, 2, salary, -1, year, month, 1);
        c.add(Calendar.MONTH, -1);
        entry(TransactionType.EXPENSE, -45, 1, food, -1, c.get(Calendar.YEAR), c.get(Calendar.MONTH), 10);
        entry(TransactionType.INCOME, 100, 2, salary, -1, 2024, 2, 1);
        entry(TransactionType.EXPENSE, -10, 1, food, -1, 2024, 2, 5);
        entry(TransactionType.EXPENSE, -15, 2, transport, trip.id, 2024, 2, 7);
        entry(TransactionType.EXPENSE, -5, 1, lunch, -1, 2024, 2, 20);
        entry(TransactionType.EXPENSE, -8, 1, food, -1, 2024, 3, 2);
        // Runs once after all inserts; `weekReport` repeats it after adding its own entry before
        // opening a report.
        LedgerRebuilder.rebuild(app, db, "USD");
    }

    /**
     * Inserts one plain entry in USD, with no transfer accounts. `project` −1 means no project.
     * Month is zero-based.
     */
    public static void entry(TransactionType type, double amount, long account, long category, long project,
                      int year, int month, int day) {
        Transaction t = new Transaction();
        t.id = TransactionDao.newId(db);
        t.type = type;
        t.amount = amount;
        t.currencyCode = "USD";
        t.accountId = account;
        t.outAccountId = -1;
        t.inAccountId = -1;
        t.categoryId = category;
        t.projectId = project;
        Calendar c = Calendar.getInstance();
        // `clear()` drops the current time's fields so the date is exactly 09:00 local on that
        // day. `datePosted` is stored in seconds, which fits an int.
        c.clear();
        c.set(year, month, day, 9, 0);
        t.datePosted = (int) (c.getTimeInMillis() / 1000);
        t.createTime = t.datePosted;
        TransactionDao.insert(db, t);
    }

    @Before
    public void setUp() throws Exception {
        seedBook();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Advances the main looper by 100 ms so that posted and short-delayed UI work, such as list
     * loading, runs before the test reads the screen.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The texts a user sees in the activity (an open dialog first), in drawing order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(root(activity), texts);
        return texts;
    }

    /**
     * A dialog opened by a tap (a type or account picker) covers the activity, so texts are read
     * and found there first while it is showing.
     */
    static View root(Activity activity) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /**
     * Depth-first in child order. A view that is not visible is skipped together with its whole
     * subtree, and empty TextViews are left out.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Reads one TextView by id, for totals and headers; the view with that id must be a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps what shows the text (in an open dialog first), as a finger would: its clickable ancestor. */
    public static void tap(Activity activity, String text) throws InterruptedException {
        View view = find(root(activity), text);
        assertNotNull("no view shows " + text + " in " + texts(activity), view);
        // The matched text is often a label inside a clickable row, so this climbs to the first
        // clickable ancestor and clicks that.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        Thread.sleep(250); // a listener ignores presses closer than 200 ms (real clock)
        view.performClick();
        idle();
    }

    /**
     * Clicks the view with the id directly, with the same wait that the text tap uses.
     */
    public static void tap(Activity activity, int id) throws InterruptedException {
        Thread.sleep(250);
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the first visible TextView whose whole text equals `text`, so "-$80.00" does not
     * match "-$80.00(60%)". Hidden subtrees are never searched.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the title bar button that shows the icon. */
    public static void tapAction(Activity activity, int icon) {
        // Each title-bar action keeps its icon resource in a private `mResource` field, read here
        // by reflection. Every action whose field equals `icon` is clicked.
        ViewGroup actions = (ViewGroup) activity.findViewById(R.id.expand_action_ll);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View action = actions.getChildAt(i);
            if (ReflectionHelpers.<Integer>getField(action, "mResource") == icon) {
                action.performClick();
            }
        }
        idle();
    }

    /** The entry list a tapped row opened. */
    static TransactionFilter openedFilter(Activity activity) {
        // Takes the next started intent off the queue, so each call sees a newer intent. It must
        // target the entry list and carry the filter under the "transactionView" extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionsActivity.class.getName(), next.getComponent().getClassName());
        return (TransactionFilter) next.getSerializableExtra("transactionView");
    }

    // This month's expense day by day; rows open the day's entries; type, account and month switch.
    @Test
    public void dailyReport() throws Exception {
        // With no extras, the daily report shows this month's expenses. The total is −30 − 20 − 60
        // = −110; day 2 sums to −20 − 60 = −80, and day 1 is −30.
        DayStatActivity day = open(DayStatActivity.class, new Intent(app, DayStatActivity.class));
        assertEquals("-$110.00", text(day, R.id.total_amount_tv));
        List<String> texts = texts(day);
        assertTrue(texts.toString(), texts.contains("-$80.00") && texts.contains("-$30.00"));

        tap(day, "-$80.00");
        TransactionFilter filter = openedFilter(day);
        assertEquals(2, filter.day);
        assertEquals(TransactionType.EXPENSE, filter.type);

        // Wallet only: −30 − 20 = −50. Wallet income this month is 0. The surplus over all
        // accounts is 3000 − 110 = 2890.
        tap(day, R.id.account_ll);
        tap(day, "Wallet");
        assertEquals("-$50.00", text(day, R.id.total_amount_tv));
        tap(day, R.id.type_ll);
        tap(day, "Income");
        assertEquals("$0.00", text(day, R.id.total_amount_tv));
        tap(day, R.id.account_ll);
        tap(day, "All accounts");
        tap(day, R.id.type_ll);
        tap(day, "Surplus");
        assertEquals("$2,890.00", text(day, R.id.total_amount_tv));
        // One month back is the −45 Food entry. Two steps forward from there is next month, which
        // has no entries.
        tap(day, R.id.last_month_iv);
        assertEquals("-$45.00", text(day, R.id.total_amount_tv));
        tap(day, R.id.next_month_iv);
        tap(day, R.id.next_month_iv);
        // a month without entries: zero totals and an empty list
        assertEquals("$0.00", text(day, R.id.total_amount_tv));
        assertEquals("$0.00", text(day, R.id.average_amount_tv));
    }

    // A week's expense by category and by weekday, its entries, the week before; no week given = this week.
    @Test
    public void weekReport() throws Exception {
        Calendar c = Calendar.getInstance();
        c.clear();
        // The week runs from 3 March 2024 (month 2) to 1 ms before 10 March. That takes in Food
        // −10 on the 5th and Transport −15 on the 7th: a total of −25, split 60%/40%. The income
        // on the 1st and Lunch on the 20th fall outside.
        c.set(2024, 2, 3);
        long start = c.getTimeInMillis();
        c.add(Calendar.DATE, 7);
        Intent intent = new Intent(app, WeekExpenseStatActivity.class).putExtra("weekStart", start)
                .putExtra("weekEnd", c.getTimeInMillis() - 1);
        WeekExpenseStatActivity week = open(WeekExpenseStatActivity.class, intent);
        assertEquals("-$25.00", text(week, R.id.total_tv));
        List<String> texts = texts(week);
        assertTrue(texts.toString(), texts.contains("-$15.00(60.00%)") && texts.contains("-$10.00(40.00%)"));
        assertTrue(texts.toString(), texts.contains("Transport") && texts.contains("Food"));
        // The week before (25 Feb – 2 Mar) holds only the 1 March income, so its expense total is
        // 0.
        tap(week, R.id.last_iv);
        assertEquals("$0.00", text(week, R.id.total_tv));

        Calendar now = Calendar.getInstance();
        // A Health entry dated today, plus −1 for both week bounds, checks that the report falls
        // back to the current week.
        long health = CategoryDao.findTopLevelByName(db, TransactionType.EXPENSE, "Health").categoryId;
        entry(TransactionType.EXPENSE, -7, 1, health, -1, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        LedgerRebuilder.rebuild(app, db, "USD");
        week = open(WeekExpenseStatActivity.class, new Intent(app, WeekExpenseStatActivity.class)
                .putExtra("weekStart", -1L).putExtra("weekEnd", -1L));
        assertTrue(texts(week).contains("Health"));
    }

    // The week's link to all its entries heads that list with the week's dates.
    @Test
    public void weekEntriesAreHeadedByTheWeek() throws Exception {
        WeekExpenseStatActivity week = open(WeekExpenseStatActivity.class, new Intent(app, WeekExpenseStatActivity.class)
                .putExtra("weekStart", -1L).putExtra("weekEnd", -1L));
        tap(week, R.id.more_trans_tv);
        // The label of the filter in the started intent must equal the week's date range shown in
        // the header.
        assertEquals(text(week, R.id.date_tv), openedFilter(week).label);
    }

    // A month's categories (subcategories folded into their parent, expandable), a row opens its entries.
    @Test
    public void monthCategoryReport() throws Exception {
        // The expense categories of March 2024 over all accounts (−1): −10 − 15 − 5 = −30. Food
        // (2) counts its own entry plus the folded Lunch, so Lunch is not listed until Food is
        // expanded.
        Intent intent = new Intent(app, CategoryStatActivity.class).putExtra("type", TransactionType.EXPENSE.code)
                .putExtra("year", 2024).putExtra("month", 2).putExtra("accountId", -1L);
        CategoryStatActivity stat = open(CategoryStatActivity.class, intent);
        assertEquals("-$30.00", text(stat, R.id.total_amount_tv));
        List<String> texts = texts(stat);
        assertTrue(texts.toString(), texts.contains("Food (2)") && texts.contains("Transport (1)"));
        assertFalse(texts.contains("Lunch (1)"));
        View food = find(root(stat), "Food (2)");
        // Climbs from the label to the row that is a direct child of the ListView, so the arrow
        // found is the one in Food's row.
        while (!(food.getParent() instanceof android.widget.ListView)) {
            food = (View) food.getParent();
        }
        food.findViewById(R.id.arrow_iv).performClick();
        idle();
        assertTrue(texts(stat).contains("Lunch (1)"));

        tap(stat, "Transport (1)");
        TransactionFilter filter = openedFilter(stat);
        assertEquals(TransactionType.EXPENSE, filter.type);
        // The opened list is bounded by a date range that is positive and not empty, i.e. the
        // shown month.
        assertTrue(filter.minDatePosted > 0 && filter.maxDatePosted > filter.minDatePosted);

        // The next month is April 2024, whose only expense is Food −8.
        tap(stat, R.id.next_month_iv);
        assertEquals("-$8.00", text(stat, R.id.total_amount_tv));

        // an account that no longer exists
        stat = open(CategoryStatActivity.class, intent.putExtra("accountId", 99L));
        // Account id 99 was never inserted, so the header shows the invalid-account text and the
        // totals are 0.
        assertEquals(app.getString(R.string.app_invalid_account), text(stat, R.id.account_tv));
        assertEquals("$0.00", text(stat, R.id.total_amount_tv));
    }

    // A year's categories, reached by stepping back year by year.
    @Test
    public void yearCategoryReport() throws Exception {
        YearCategoryStatActivity stat = open(YearCategoryStatActivity.class, new Intent(app, YearCategoryStatActivity.class));
        // Steps back one year per tap until 2024; for example, from 2026 that is two taps.
        for (int year = Calendar.getInstance().get(Calendar.YEAR); year > 2024; year--) {
            tap(stat, R.id.last_month_iv);
        }
        assertEquals("2024", text(stat, R.id.date_tv));
        // 2024 expenses: −10 − 15 − 5 − 8 = −38. Food (3) counts Food on 5 March and 2 April plus
        // Lunch on 20 March.
        assertEquals("-$38.00", text(stat, R.id.total_amount_tv));
        List<String> texts = texts(stat);
        assertTrue(texts.toString(), texts.contains("Food (3)") && texts.contains("Transport (1)"));
        tap(stat, R.id.type_ll);
        tap(stat, "Income");
        assertEquals("$100.00", text(stat, R.id.total_amount_tv));
    }

    // Income/expense/surplus per month of a year, per account; a month opens its entries.
    @Test
    public void monthlyReport() throws Exception {
        Intent intent = new Intent(app, MonthStatActivity.class).putExtra("type", TransactionType.EXPENSE.code)
                .putExtra("year", 2024);
        MonthStatActivity stat = open(MonthStatActivity.class, intent);
        // The 2024 expense total is −38 again. March holds three entries (the 5th, 7th and 20th)
        // and April one.
        assertEquals("-$38.00", text(stat, R.id.total_amount_tv));
        List<String> texts = texts(stat);
        assertTrue(texts.toString(), texts.contains("Mar (3)") && texts.contains("Apr (1)"));
        tap(stat, "Mar (3)");
        assertEquals("Mar 2024", openedFilter(stat).label);

        // The same extras with account 2 (Bank) leave only Transport −15.
        stat = open(MonthStatActivity.class, intent.putExtra("accountId", 2L));
        assertEquals("Bank", text(stat, R.id.account_tv));
        assertEquals("-$15.00", text(stat, R.id.total_amount_tv));

        // no type, account or year given: the surplus of this year over all accounts
        stat = open(MonthStatActivity.class, new Intent(app, MonthStatActivity.class));
        assertEquals(app.getString(R.string.app_surplus), text(stat, R.id.type_tv));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), text(stat, R.id.date_tv));
    }

    // One category (with its subcategories) month by month; no category given = the first one.
    @Test
    public void categoryMonthReport() throws Exception {
        // Food in 2024 together with its subcategory: −10 − 5 − 8 = −23. Mar (2) is Food plus
        // Lunch; Apr (1) is Food.
        Intent intent = new Intent(app, CategoryMonthStatActivity.class).putExtra("type", TransactionType.EXPENSE.code)
                .putExtra("categoryId", food).putExtra("year", 2024);
        CategoryMonthStatActivity stat = open(CategoryMonthStatActivity.class, intent);
        assertEquals("Food", text(stat, R.id.account_tv));
        assertEquals("-$23.00", text(stat, R.id.total_amount_tv));
        List<String> texts = texts(stat);
        assertTrue(texts.toString(), texts.contains("Mar (2)") && texts.contains("Apr (1)"));
        tap(stat, "Apr (1)");
        TransactionFilter filter = openedFilter(stat);
        // The opened list must include the parent category's own entries, not only its children.
        assertTrue(filter.includeParentCategory);

        stat = open(CategoryMonthStatActivity.class, intent.putExtra("categoryId", transport));
        assertEquals("-$15.00", text(stat, R.id.total_amount_tv));
        // With no extras, the report must fall back to the first expense category by type.
        stat = open(CategoryMonthStatActivity.class, new Intent(app, CategoryMonthStatActivity.class));
        assertEquals(CategoryDao.getFirstByType(db, TransactionType.EXPENSE).name, text(stat, R.id.account_tv));
    }

    // A project's categories over all time, chosen in the project dialog.
    @Test
    public void projectReport() throws Exception {
        // Trip spans all dates: Food −30 and Transport −60 this month, plus Transport −15 in March
        // 2024. That gives −105, split into Transport (2) and Food (1).
        ProjectCategoryStatActivity stat = open(ProjectCategoryStatActivity.class,
                new Intent(app, ProjectCategoryStatActivity.class));
        tap(stat, R.id.project_ll);
        tap(stat, "Trip");
        assertEquals("Trip", text(stat, R.id.project_tv));
        assertEquals("-$105.00", text(stat, R.id.total_amount_tv));
        List<String> texts = texts(stat);
        assertTrue(texts.toString(), texts.contains("Transport (2)") && texts.contains("Food (1)"));
        tap(stat, "Transport (2)");
        assertEquals(TransactionType.EXPENSE, openedFilter(stat).type);
    }

    // The share button saves the report with a footer as a PNG and hands it to the system share sheet.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareReport() throws Exception {
        DayStatActivity day = open(DayStatActivity.class, new Intent(app, DayStatActivity.class));
        tapAction(day, R.drawable.ic_share_black_24dp);
        Intent chooser = null;
        // Saving the image runs off the main thread, so the test polls for up to 20 s, idling the
        // looper each time, until the chooser intent is started.
        for (long end = System.currentTimeMillis() + 20000; chooser == null; Thread.sleep(20)) {
            assertTrue("nothing shared", System.currentTimeMillis() < end);
            idle();
            chooser = shadowOf(day).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String name = ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        // The shared URI's last path segment is taken as the file name inside the app's external
        // Pictures folder.
        File png = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        View content = day.findViewById(android.R.id.content);
        // The image must be as wide as the content view and taller than half of it, showing the
        // report was drawn into it rather than a blank footer alone.
        assertEquals(content.getWidth(), image.getWidth());
        assertTrue(image.getHeight() > content.getHeight() / 2);
    }

    // A report that cannot be saved (its folder is taken by a file) is not shared.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unsavedReportIsNotShared() throws Exception {
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Replaces the Pictures folder with a plain file of the same name, so the report image
        // cannot be written there.
        assertTrue(pictures.delete() && pictures.createNewFile());
        DayStatActivity day = open(DayStatActivity.class, new Intent(app, DayStatActivity.class));
        tapAction(day, R.drawable.ic_share_black_24dp);
        android.app.Dialog wait = ReflectionHelpers.getField(day, "loadingDialog");
        // The private `loadingDialog` shows while saving runs. The test waits up to 20 s for it to
        // close, then checks that no share intent was started.
        for (long end = System.currentTimeMillis() + 20000; wait.isShowing(); Thread.sleep(20)) {
            assertTrue("not done", System.currentTimeMillis() < end);
            idle();
        }
        assertNull(shadowOf(day).getNextStartedActivity());
    }
}
