/*
 * Hosts the five-tab main screen: a bottom navigation bar and a ViewPager kept in step, plus
 * title-bar action buttons and a floating button that are shown per page. onCreate sets the layout
 * and reads the start tab before initViews, which adds navigation items before creating the pager
 * adapter, because the adapter's page count comes from the navigation item count. Page changes
 * from either control end in updateForPage. onDataRefreshed reapplies the page state, reloads the
 * current fragment and recounts badges. Startup also runs refresh and sync checks, schedules
 * delayed rate and update checks on startupHandler, and registers a message listener; the delayed
 * tasks and the listener are released in onDestroy.
 */
package bravevex.lonicera.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.database.CycleTransactionDao;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.database.ReminderCalculator;
import bravevex.lonicera.database.SavingDao;
import bravevex.lonicera.message.MessageDao;
import bravevex.lonicera.model.AssetType;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.StatPeriod;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.pay.PendingOrderSync;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.versionupdate.UpdateChecker;
import bravevex.lonicera.widget.DotImageView;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.bottomnav.BottomNavItemView;
import bravevex.lonicera.widget.bottomnav.BottomNavView;

/**
 * 主页面
 *
 */
public class MainActivity extends TitleActivity {

    /**
     * Shared by both floating-button animations.
     */
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    /**
     * Runs the delayed startup checks; onDestroy removes all of its pending callbacks.
     */
    private Handler startupHandler = new Handler();
    private FloatingActionButton fab;
    private ImageView sortButton, searchButton, settingsButton, addButton, changeButton, trendsButton;
    private BottomNavView bottomNav;
    private PopupMenu sortPopup;
    private DotImageView messageButton;
    private ViewPager pager;
    /**
     * Position of the tab to open first, taken from the "initFragment" extra; 0 is the home tab.
     */
    private int initFragmentIndex = 0;
    private MainPagerAdapter pagerAdapter;
    private UpdateChecker versionUpdater;
    /**
     * Created once and registered once; registerMessageListener does nothing when it already
     * exists.
     */
    private EventListener messageListener;

    /**
     * 读取初始要显示的导航fragment
     */
    private void readInitFragment() {
        initFragmentIndex = getIntent().getIntExtra("initFragment", 0);
    }

    /**
     * 注册消息监听，监听未读消息数量变化
     */
    private void registerMessageListener() {
        if (messageListener == null) {
            messageListener = new EventListener() {
                @Override
                public void onEvent(Event event) {
                    // Events may arrive while the activity is closing; the views are left alone
                    // then.
                    if (isFinishing()) {
                        return;
                    }
                    // Position 4 is the last tab, which the adapter fills with MainMeFragment, and
                    // the same unread state drives the message button in the title bar.
                    int unreadCount = MessageDao.countUnread(getDefaultArchiveDatabase());
                    if (unreadCount > 0) {
                        bottomNav.showDot(4);
                        messageButton.showDot();
                    } else {
                        bottomNav.hideDot(4);
                        messageButton.hideDot();
                    }
                }
            };
            EventBus.getInstance().register("event.message.update", messageListener);
        }
    }

    private void unregisterMessageListener() {
        if (messageListener != null) {
            EventBus.getInstance().unregister("event.message.update", messageListener);
        }
    }

    private void checkStartupDialogs() {
        // The checks run in this order, and the first one that matches triggers a refresh and
        // stops; when none match, nothing is refreshed. The flag pair differs between the day
        // check and account-unset check (true, false) and the charge and installment checks (true,
        // true).
        if (isNewDay()) {
            refreshData(true, false);
            return;
        }

        if (CycleTransactionDao.hasAnyCharge(getMainDatabase())) {
            refreshData(true, true);
            return;
        }

        if (InstallmentDao.hasVisibleAccount(getMainDatabase())) {
            refreshData(true, true);
            return;
        }

        if (isAccountUnset()) {
            refreshData(true, false);
            return;
        }
    }

    private boolean isAccountUnset() {
        // Returns true only when a latest saving record exists and its time is zero or negative;
        // no record gives false.
        SimpleDate simpleDate = SavingDao.findLatest(getMainDatabase());
        if (simpleDate == null) {
            return false;
        }

        if (simpleDate.timeMillis <= 0) {
            return true;
        }

        return false;
    }

    /**
     * 判断启动lonicera是否是新的一天
     */
    private boolean isNewDay() {
        long now = System.currentTimeMillis();
        // Compares the current time with the account manager's last refresh time by calendar day,
        // so a refresh earlier the same day is not counted as a new day.
        long lastLaunchMillis = getAccountManager().getLastRefreshTime();
        return !DateUtils.isSameDay(now, lastLaunchMillis);
    }

    private void handleNotificationIntent() {
        boolean isFromNotification = getIntent().getBooleanExtra("from_notification", false);
        if (isFromNotification) {
            AnalyticsManager.logEvent(this, "event_reminder_active");
        }
    }

    private void initViews() {
        // Action buttons are all created here; updateButtons later decides which of them are
        // visible on each page.
        setMoreEnabled(false);
        setBackEnabled(false);
        setSwipeBackEnabled(false);

        searchButton = addActionButton(R.drawable.ic_search_black_24dp, 0, null, getString(R.string.com_search));
        searchButton.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        searchButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        searchButton.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openBoHeSearch((Activity) MainActivity.this, (TransactionFilter) null);
            }
        });

        changeButton = addActionButton(R.drawable.ic_change_black_24dp, 0, null, getString(R.string.accountbook_change));
        changeButton.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        changeButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        changeButton.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openAccountBookList(MainActivity.this);
            }
        });

        sortButton = addActionButton(R.drawable.ic_sort_black_24dp, 0, null, getString(R.string.com_sort));
        sortButton.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        sortButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        sortButton.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                // Positions the sort popup under the title bar, aligned to the right. For example,
                // on a 1080 px screen with an 8 dp padding of 24 px, the x offset is 0.45 × 1080 −
                // 24 = 462 and the width is 0.55 × 1080 = 594, so the right edge sits at 1056,
                // which is 24 px from the screen edge.
                int paddingBottom = DensityUtils.dpToPx(getApplicationContext(), 8);
                double screenWidth = getResources().getDisplayMetrics().widthPixels;

                sortPopup.show(getTitleView(), (int) (0.45f * screenWidth - paddingBottom), -getTitleView().getHeight() + paddingBottom);
                PopupWindow popupWindow = sortPopup.getPopupWindow();
                popupWindow.update((int) (screenWidth * 0.55f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        trendsButton = addActionButton(R.drawable.ic_trending_up_black_24dp, 0, null, getString(R.string.account_assets_trends));
        trendsButton.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        trendsButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        trendsButton.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openAssetsTrend(MainActivity.this, AssetType.NET, StatPeriod.YEAR, -1, -1);
            }
        });

        sortPopup = new PopupMenu(this);
        sortPopup.addItem(getString(R.string.account_order_by_type), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Layout 1 and layout 2 select the two account orderings; the visible fragment is
                // reloaded at once to apply the change.
                getSettings().setAccountLayout(1);
                refreshCurrentFragment();
            }
        });
        sortPopup.addItem(getString(R.string.account_order_by_account), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSettings().setAccountLayout(2);
                refreshCurrentFragment();
            }
        });

        // No click listener here: updateButtons attaches one on page 1 and clears it on every
        // other page.
        addButton = addActionButton(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addButton.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        addButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        settingsButton = addActionButton(R.drawable.ic_nav_settings_black, 0, null, getString(R.string.app_settings));
        settingsButton.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        settingsButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        settingsButton.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openAdvanceConfig(MainActivity.this);
            }
        });

        messageButton = new DotImageView(this);
        messageButton.setImageResource(R.drawable.ic_textsms_white_24dp);
        messageButton.setIconPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        messageButton.setDotColor(getResources().getColor(R.color.red_light));
        addExpandView(messageButton,
                new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        ActivityNavigator.openSession(MainActivity.this);
                    }
                },
                getString(R.string.com_message));

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setColorFilter(0xffffffff);
        fab.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                // Opens the calculator starting at 0.0.
                ActivityNavigator.openCalculatorWithValue(MainActivity.this, 0.0, true);
            }
        });

        bottomNav = (BottomNavView) this.findViewById(R.id.bottom_nav);
        bottomNav.setIconTintColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        bottomNav.setItemTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        bottomNav.setItemSelectedColor(getResources().getColor(R.color.title_normal));
        bottomNav.setItemBackground(R.drawable.skin_content_background_selector);
        bottomNav.setItemDotColor(getResources().getColor(R.color.red_light));
        bottomNav.setItemBadgeColor(getResources().getColor(R.color.red_light));
        bottomNav.setItemBadgeTextColor(getResources().getColor(R.color.white));
        bottomNav.setItemBadgeTextSize(11);
        bottomNav.setOnItemSelectedListener(new BottomNavView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BottomNavItemView itemView, BottomNavView.Item item) {
                // The analytics event for the old page ends before the pager moves, and the new
                // one starts after it, because getPageName reads the pager's current item.
                AnalyticsManager.endEvent(MainActivity.this, getPageName());
                pager.setCurrentItem(itemView.getPosition(), false);
                AnalyticsManager.startEvent(MainActivity.this, getPageName());
            }
        });
        // Items are added in the order positions 0 to 4. That order must match
        // MainPagerAdapter.getItem and getPageName.
        bottomNav.addItem(R.drawable.ic_home_grey600_24dp, R.string.app_home);
        bottomNav.addItem(R.drawable.ic_nav_accounts_black, R.string.app_account, 0.9f, 0.9f);
        bottomNav.addItem(R.drawable.ic_nav_trends_black, R.string.app_stat);
        bottomNav.addItem(R.drawable.ic_advance_black_24dp, R.string.com_advance, 0.86f, 0.86f);
        bottomNav.addItem(R.drawable.ic_person_black_24dp, R.string.app_me);
        bottomNav.rebuildItems();

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The bar is only reselected when it disagrees with the pager, so a tap that
                // already moved the pager is not selected a second time.
                if (bottomNav.getSelectedPosition() != position) {
                    bottomNav.selectItem(position, false);
                }
                updateForPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Switching pages reaches updateForPage through onPageSelected; when the pager already
        // shows the requested page, the update is done directly here so the title and buttons are
        // still set.
        if (pager.getCurrentItem() != initFragmentIndex) {
            pager.setCurrentItem(initFragmentIndex, false);
        } else {
            updateForPage(initFragmentIndex);
        }
    }

    private void loadBadges() {
        new BadgeTask().execute();
    }

    private class BadgeTask extends AsyncTask<Void, Void, Void> {
        private int badgeCount = 0;
        private int messageCount = 0;

        @Override
        protected Void doInBackground(Void... voids) {
            SQLiteDatabase mainDatabase = getMainDatabase();
            SQLiteDatabase settingsDatabase = getCurrentArchiveDatabase();
            SQLiteDatabase messageDatabase = getDefaultArchiveDatabase();
            // When either database is null the reminder count stays 0, and when the message
            // database is null the unread count stays 0.
            if (mainDatabase != null && settingsDatabase != null) {
                badgeCount = ReminderCalculator.countPendingReminders(mainDatabase, settingsDatabase, getAccountBook().getMonthStart());
            }
            if (messageDatabase != null) {
                messageCount = MessageDao.countUnread(messageDatabase);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isFinishing()) {
                return;
            }
            if (messageCount > 0) {
                messageButton.showDot();
            } else {
                messageButton.hideDot();
            }
            // Net effect: the dot on the last tab shows when there are pending reminders or unread
            // messages, or when help has not been viewed, or when the server version code is
            // higher than the installed one. It is hidden only when all of these are false.
            if (badgeCount > 0 || messageCount > 0) {
                bottomNav.showDot(4);
            } else { // 它们都为0
                bottomNav.hideDot(4);
                if (!getSettings().isHelpViewed()) {
                    bottomNav.showDot(4);
                } else {
                    bottomNav.hideDot(4);
                    if (getSettings().getServerVersionCode() > KeyboardUtils.getVersionCode(getApplicationContext())) {
                        bottomNav.showDot(4);
                    } else {
                        bottomNav.hideDot(4);
                    }
                }
            }
        }
    }

    /**
     * Tracks the fragment the pager treats as primary, so refreshCurrentFragment can reload it.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        private BaseFragment currentFragment;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public BaseFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            // The page count follows the navigation bar, so the bar's items must exist before the
            // adapter is set; a sixth item would reach the exception in getItem.
            return bottomNav.getBottomNavItemCount();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new HomeFragment();
                case 1:
                    return new AccountListFragment();
                case 2:
                    return new MainStatFragment();
                case 3:
                    return new AdvanceFragment();
                case 4:
                    return new MainMeFragment();
                default:
                    throw new IllegalArgumentException("unknown position:" + position);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            BaseFragment baseFragment = (BaseFragment) object;
            // setPrimaryItem is called repeatedly for the same page, so content loads only when
            // the primary fragment changes, and only when that fragment is visible.
            if (currentFragment != baseFragment) {
                currentFragment = baseFragment;
                if (currentFragment.isVisible()) {
                    currentFragment.loadContent();
                }
            }
        }
    }

    private void refreshCurrentFragment() {
        // Null until the pager has set its first primary item.
        BaseFragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment != null && fragment.isVisible()) {
            fragment.loadContent();
        }
    }

    private void checkVersionUpdate() {
        // With no network the update check is not scheduled at all.
        if (!KeyboardUtils.isNetworkAvailable(this.getApplicationContext())) {
            return;
        }
        // Runs 6 seconds after startup; onDestroy cancels it if the activity goes away first.
        startupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                versionUpdater.checkUpdate();
            }
        }, 6000);
    }

    private void postDelayedCheck() {
        if (!isCheckDue()) {
            return;
        }
        startupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fetched 3 seconds after startup and only when a check is due; onDestroy cancels
                // the pending fetch.
                ExchangeRates.fetchLatest(MainActivity.this.getApplicationContext());
            }
        }, 3000);
    }

    /**
     * 距上次检查超过12小时（或时间无效）时需要再次检查
     */
    private boolean isCheckDue() {
        long lastCheckTime = getSettings().getLastExchangeRateUpdateTime();
        long now = System.currentTimeMillis();
        // A time of zero or less, or one in the future, is treated as invalid and forces a check.
        if (lastCheckTime <= 0 || lastCheckTime > now) {
            return true;
        }

        // 12 hours is 43,200,000 ms; for example, a last check 13 hours ago is due and one 11
        // hours ago is not.
        return now - lastCheckTime > 12 * 60 * 60 * 1000;
    }

    private void checkAutoBackup() {
        // Pending orders are synced at startup only when auto-sync is on.
        if (!getAccountManager().isAutoSync()) {
            return;
        }

        LoniceraApplication app = (LoniceraApplication) getApplication();
        PendingOrderSync.syncAll(app);
    }

    private void updateForPage(int index) {
        updateTitle(index);
        updateButtons(index);
    }

    private void updateTitle(int index) {
        String title;
        // The home page shows the account book name. Every other page shows its tab label.
        if (index == 0) {
            title = getAccountBook().name;
        } else {
            title = bottomNav.getItemText(index);
        }
        setTitleText(title);
    }

    private void updateButtons(int index) {
        // Page 0 shows the floating button, search and account-book switch; page 1 shows add, sort
        // and trends; page 3 shows settings; page 4 shows messages. Page 2 shows none of these.
        if (index == 0) {
            showFab();
            searchButton.setVisibility(View.VISIBLE);
            changeButton.setVisibility(View.VISIBLE);
        } else {
            hideFab();
            searchButton.setVisibility(View.GONE);
            changeButton.setVisibility(View.GONE);
        }

        if (index == 1) {
            addButton.setVisibility(View.VISIBLE);
            // Attached only while page 1 is shown, and cleared on the other pages along with
            // hiding the button.
            addButton.setOnClickListener(new ThrottledClickListener(1000) {
                @Override
                public void onSingleClick(View view) {
                    ActivityNavigator.openAddAccount(MainActivity.this);
                }
            });
            sortButton.setVisibility(View.VISIBLE);
            trendsButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
            addButton.setOnClickListener(null);
            sortButton.setVisibility(View.GONE);
            trendsButton.setVisibility(View.GONE);
        }

        if (index == 3) {
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            settingsButton.setVisibility(View.GONE);
        }

        if (index == 4) {
            messageButton.setVisibility(View.VISIBLE);
        } else {
            messageButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // After a data refresh the title may change, for example the account book name on page 0,
        // so the page state is reapplied before the fragment reloads.
        updateForPage(pager.getCurrentItem());
        refreshCurrentFragment();
        loadBadges();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the update checker can react to the screens it launched.
        versionUpdater.onActivityResult(requestCode, resultCode, data);
    }

    public void showFab() {
        // The check avoids replaying the show animation when the button is already visible and not
        // fading out. The button is made visible before the animation starts.
        if (fab != null && (fab.getVisibility() != View.VISIBLE || !fab.isClickable())) {
            fab.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_in);
            animation.setDuration(200);
            animation.setFillAfter(true);
            animation.setInterpolator(interpolator);
            fab.startAnimation(animation);
            fab.setClickable(true);
        }
    }

    public void hideFab() {
        // Clickable serves as the flag for whether the button should end up shown. It is cleared
        // at once here, so a showFab during the fade-out sets it back and stops onAnimationEnd
        // from hiding the button.
        if (fab != null && fab.getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_out);
            animation.setInterpolator(interpolator);
            animation.setDuration(200);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!fab.isClickable()) {
                        fab.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            fab.startAnimation(animation);
            fab.setClickable(false);
        }
    }

    @Override
    public String getPageName() {
        switch (pager.getCurrentItem()) {
            case 0: {
                return "HomeFragment";
            }
            case 1: {
                return "AccountFragment";
            }
            case 2: {
                return "StatFragment";
            }
            case 3: {
                return "AdvanceFragment";
            }
            case 4: {
                return "MeFragment";
            }
            default: {
                return super.getPageName();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first, because the delayed update check and the result callbacks use it.
        versionUpdater = new UpdateChecker(this, true, false);

        // The layout must be set before initViews looks up views, and readInitFragment must run
        // before initViews, which selects the start page.
        setContentView(R.layout.main);
        readInitFragment();
        initViews();
        checkStartupDialogs();
        checkVersionUpdate();
        postDelayedCheck();
        handleNotificationIntent();
        registerMessageListener();
        checkAutoBackup();
        PendingOrderSync.syncSubscription((LoniceraApplication) getApplication());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending runnable, so the delayed checks never run after
        // destruction.
        startupHandler.removeCallbacksAndMessages(null);
        if (versionUpdater != null) {
            versionUpdater.dismissDialog();
        }
        unregisterMessageListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent carrying the extra switches tabs; the switch reaches updateForPage
        // through the page-change listener.
        if (intent.hasExtra("initFragment")) {
            initFragmentIndex = intent.getIntExtra("initFragment", 0);
            if (pager.getCurrentItem() != initFragmentIndex) {
                pager.setCurrentItem(initFragmentIndex, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to the update checker.
        versionUpdater.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
