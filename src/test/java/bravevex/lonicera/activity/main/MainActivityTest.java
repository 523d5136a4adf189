package bravevex.lonicera.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.util2.ClickThrottle;
import bravevex.lonicera.widget.bottomnav.BottomNavView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void open() throws InterruptedException {
        // Frames a display interval apart, as on a phone: the account list's drag runs in them.
        ShadowChoreographer.setPaused(true);
        signedOutWithDefaults();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        waitFor(() -> home.findViewById(R.id.content_refresh_ll) != null);
    }

    /**
     * The settings are a process-wide singleton and outlive a test in this JVM: each test starts
     * signed out, with the help unread and the accounts listed flat, as a fresh install does.
     */
    static void signedOutWithDefaults() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setUserAccount(null);
        settings.setHelpViewed(false);
        settings.setAccountLayout(2);
    }

    /** Lets background work end and the app's clock move on until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The visible texts under a view, in drawing order. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private void tab(int index) throws InterruptedException {
        ((BottomNavView) home.findViewById(R.id.bottom_nav)).selectItem(index, true);
        waitFor(() -> true);
    }

    /** An entry as the calculator's OK hands it to the add screen, saved with its first category. */
    static void record(ActivityController<MainActivity> controller, double value) throws InterruptedException {
        MainActivity home = controller.get();
        ActivityNavigator.openAddTransactionWithAccount(home, value, "USD", false, -1);
        Intent add = shadowOf(home).getNextStartedActivity();
        controller.pause();
        AddTransactionActivity screen = Robolectric.buildActivity(AddTransactionActivity.class, add).setup().get();
        waitFor(() -> screen.findViewById(R.id.value_tv) != null);
        ClickThrottle.clearTime();
        screen.findViewById(R.id.save_btn).performClick();
        assertTrue(screen.isFinishing());
        controller.resume();
    }

    /** Three accounts saved as the add-account screen saves them; the main screen refreshes on its return. */
    private void threeAccounts() throws InterruptedException {
        String[] names = {"Wallet", "Bank", "Loan from Tom"};
        AccountType[] types = {AccountType.CASH, AccountType.DEBIT, AccountType.PAYABLE};
        double[] balances = {200, 1500, -400};
        controller.pause();
        // the rebuild that the first resume started writes the whole ledger back when it ends
        waitFor(() -> !home.getRefreshManager().isRefreshing());
        for (int i = 0; i < 3; i++) {
            AccountDao.insertAccount(home.getMainDatabase(), new Account(home.getMainDatabase(),
                    AccountDao.nextUnusedId(home.getMainDatabase()), names[i], types[i], balances[i], Visibility.VISIBLE, "USD"));
        }
        home.refreshAllData();
        controller.resume();
    }

    private List<String> accountOrder() {
        List<String> names = new ArrayList<>();
        for (Account account : AccountDao.listVisibleByOrder(home.getMainDatabase())) {
            names.add(account.name);
        }
        return names;
    }

    // The home tab lists today's entries and sums today, this week, month and year.
    @Test
    public void homeShowsTodaysEntriesAndTheTotals() throws Exception {
        assertTrue(texts(home.findViewById(R.id.empty_refresh_ll)).contains("No transactions yet"));
        record(controller, 125);
        record(controller, 30.5);
        View content = home.findViewById(R.id.content_refresh_ll);
        waitFor(() -> texts(content).contains("-USD30.50|") && texts(content).contains("This year|Jan 1 - Dec 31|$0.00|-$155.50"));
        String shown = texts(content);
        assertTrue(shown, shown.contains("Today|") && shown.contains("-USD125.00|") && shown.contains("-USD30.50|"));
        for (String period : new String[]{"Today", "This week", "This month", "This year"}) {
            assertTrue(shown, shown.matches(".*" + period + "\\|[^|]*\\|\\$0\\.00\\|-\\$155\\.50\\|.*"));
        }
        // The Me tab carries a dot while the help is unread.
        BottomNavView tabs = home.findViewById(R.id.bottom_nav);
        assertEquals(View.VISIBLE, tabs.getChildAt(4).findViewById(R.id.dot_view).getVisibility());
    }

    // The account tab lists every account with net assets, assets and debts.
    @Test
    public void accountTabShowsAccountsNetAssetsAndDebts() throws Exception {
        tab(1);
        assertTrue(texts((View) home.findViewById(R.id.stream_lv).getParent()).contains("No accounts yet"));
        threeAccounts();
        tab(1);
        View list = home.findViewById(R.id.stream_lv);
        waitFor(() -> texts(list).contains("Net assets|$1,300.00"));
        assertEquals("Net assets|$1,300.00|Assets|$1,700.00|Debt|-$400.00|Wallet|Cash|$200.00|Bank|Debit card|$1,500.00|"
                + "Loan from Tom|Payable|-$400.00|Hidden accounts|", texts(list));
    }

    // A dragged account keeps its new place; the sort popup groups the accounts by type.
    @Test
    public void dragReordersAccountsAndTheSortPopupGroupsThemByType() throws Exception {
        threeAccounts();
        tab(1);
        RecyclerView list = home.findViewById(R.id.stream_lv);
        waitFor(() -> list.getLayoutManager().findViewByPosition(3) != null);
        drag(list, 1, 3);
        assertEquals("[Bank, Loan from Tom, Wallet]", accountOrder().toString());

        ViewGroup title = home.getTitleView();
        View sort = null;
        for (View view : title.getTouchables()) {
            if (view instanceof ImageView && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.ic_sort_black_24dp) {
                sort = view;
            }
        }
        sort.performClick();
        waitFor(() -> shadowOf(home.getApplication()).getLatestPopupWindow() != null);
        View menu = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        waitFor(() -> texts(menu).contains("Sort by type"));
        ((ViewGroup) menu.findViewById(R.id.pop_lv)).getChildAt(0).performClick();
        View groups = home.findViewById(R.id.summary_lv);
        waitFor(() -> groups.getVisibility() == View.VISIBLE && texts(groups).contains("Debit card|$1,500.00|Bank|$1,500.00|"));
    }

    /** A finger holds a row until the long press and carries it just past the bottom of another row. */
    private void drag(RecyclerView list, int from, int to) throws InterruptedException {
        View held = list.getLayoutManager().findViewByPosition(from), target = list.getLayoutManager().findViewByPosition(to);
        float x = held.getWidth() / 2f, y = held.getTop() + held.getHeight() / 2f;
        float dy = target.getBottom() - held.getBottom() + 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        for (int i = 1; i <= 25; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
                    y + dy * Math.min(i, 20) / 20, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    // Rate, share and feedback hand the app's intents to a chooser of other apps.
    @Test
    public void meTabHandsRatingSharingAndFeedbackToOtherApps() throws Exception {
        tab(4);
        home.findViewById(R.id.eval_ll).performClick();
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, rate.getAction());
        assertEquals("market://details?id=bravevex.lonicera", ((Intent) rate.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        home.findViewById(R.id.share_ll).performClick();
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Lonicera"));
        home.findViewById(R.id.feedback_ll).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 8.1.0"));
    }
}
