/*
 * Gives each screen of the app a shared base. It builds the activity's context from the
 * app-language locale and a SkinContextWrapper, and reaches the databases, settings, refresh
 * manager and caches that LoniceraApplication holds. It keeps one instance of each dialog for
 * reuse and shows toasts. onCreate records the language and skin, then registers a close broadcast
 * receiver and a status-bar event listener, and onDestroy undoes both. onResume recreates the
 * screen when the language or skin has changed, may open a passcode guard, and joins the refresh
 * manager until onPause. onStop schedules sync and backup, using state shared through static
 * helpers such as ClickThrottle and EventBus.
 */
package bravevex.lonicera.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.buxiang.jizhang.R;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;

import java.util.Locale;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.android.sdk.image.BitmapCache;
import bravevex.android.sdk.image.DiskCache;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.launch.LaunchActivity;
import bravevex.lonicera.activity.search.BoHeSearchActivity;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.cache.CacheStore;
import bravevex.lonicera.data.DataManager;
import bravevex.lonicera.guess.Guesser;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Language;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.personalized.SyncSettings;
import bravevex.lonicera.refresh.RefreshListener;
import bravevex.lonicera.refresh.RefreshManager;
import bravevex.lonicera.receiver.CloseReceiver;
import bravevex.lonicera.service.AutoBackupHandler;
import bravevex.lonicera.service.AutoSyncHandler;
import bravevex.lonicera.service.MessageServiceScheduler;
import bravevex.lonicera.skin.Skin;
import bravevex.lonicera.skin.SkinContextWrapper;
import bravevex.lonicera.skin.SkinInstaller;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database2.DatabasePool;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.accountbook.member.BookMember;
import bravevex.lonicera.accountbook.member.BookMemberDao;
import bravevex.lonicera.accountbook.member.MemberRole;
import bravevex.lonicera.task.SyncTask;
import bravevex.lonicera.util2.BackgroundTask;
import bravevex.lonicera.util2.ClickThrottle;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.LocaleUtils2;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.MessageDialog;
import bravevex.lonicera.widget.MessageDialog2;
import bravevex.lonicera.widget.ProgressDialog;
import bravevex.lonicera.widget.WaitDialog;
import bravevex.lonicera.widget.statusbar.StatusBarUtils;

public class BaseActivity extends FragmentActivity implements RefreshListener {
    protected CloseReceiver closeReceiver;
    /**
     * Created while the activity is constructed, so it posts to the thread that built the
     * activity; subclasses may use it for delayed work.
     */
    protected Handler handler = new Handler();
    /**
     * Lazily created by the two showMessageDialog overloads and reused, so each call replaces the
     * message shown in the same dialog.
     */
    private ProgressDialog messageDialog;
    private MessageDialog progressDialog;
    private MessageDialog2 titledProgressDialog;
    private WaitDialog loadingDialog;
    private ConfirmDialog2 confirmDialog;
    private EventListener statusBarListener;
    /**
     * Locale recorded in onCreate; onResume compares it with the current app language and
     * recreates the activity on a mismatch.
     */
    private Locale locale;
    /**
     * Skin recorded in onCreate; onResume compares it with the effective skin and recreates the
     * activity when they differ.
     */
    private Skin theme;
    private SlidrConfig swipeConfig;
    private BitmapCache bitmapCache;
    /**
     * Read only in onPostCreate, so setSwipeBackEnabled must be called before then, for example in
     * a subclass's onCreate, to take effect.
     */
    private boolean swipeBackEnabled = true;

    /**
     * Sizes the cache from the screen: pixel count times 2 times 3. A 1080 by 1920 display gives
     * 2,073,600 times 6 = 12,441,600.
     */
    private BitmapCache createBitmapCache() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        long maxSize = dm.widthPixels * dm.heightPixels * 2L * 3L;
        return new BitmapCache(maxSize);
    }

    /**
     * Runs from onPostCreate and again on every "statusbar.change" event, and does nothing while
     * the steep status bar setting is off.
     */
    private void applyStatusBarStyle() {
        if (!getSettings().isSteepStatusBar()) {
            return;
        }

        // The starting 0 is never applied, because each branch that does not set a color returns
        // before setColor.
        int color = 0;
        if (this instanceof TitleActivity) {
            TitleActivity a = (TitleActivity) this;
            color = a.getTitleBackgroundColor();
        } else if (this instanceof BoHeSearchActivity) {
            BoHeSearchActivity a = (BoHeSearchActivity) this;
            color = a.getStatusBarColor();
        } else if (this instanceof LaunchActivity) {
            // The launch screen keeps its own status bar.
            return;
        } else {
            // Screens with no title or search bar get a translucent status bar instead of a solid
            // color.
            StatusBarUtils.setTranslucent(this);
            return;
        }

        StatusBarUtils.setColor(this, color);
    }

    /**
     * Only the night skin changes the navigation bar, and only from API 21, where
     * setNavigationBarColor exists; other skins keep the system color.
     */
    private void applyNavigationBarColor() {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        Skin skin = getSettings().getEffectiveSkinStyle();
        Window window = getWindow();
        if (skin == Skin.NIGHT) {
            window.setNavigationBarColor(Color.parseColor("#FF101010"));
        }
    }

    private void registerCloseReceiver() {
        // The listener finishes only this activity, so one broadcast closes every live instance
        // that registered a receiver.
        closeReceiver = new CloseReceiver();
        closeReceiver.setListener(new CloseReceiver.CloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
        // Any broadcast with this action finishes the activity. The receiver is unregistered in
        // onDestroy. From Android 13 a receiver registered at run time must say whether other apps
        // may reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(closeReceiver, new IntentFilter("bravevex.lonicera.close"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, new IntentFilter("bravevex.lonicera.close"));
        }
    }

    /**
     * The three refresh callbacks are empty hooks for subclasses; onResume calls onDataRefreshed
     * on every resume, whatever the refresh state.
     */
    @Override
    public void onRefreshStart() {

    }

    @Override
    public void onRefreshFinish() {

    }

    @Override
    public void onDataRefreshed() {

    }

    public AutoSyncHandler getAutoSyncHandler() {
        return ((LoniceraApplication) getApplication()).getAutoSyncHandler();
    }

    public AutoBackupHandler getBackupService() {
        return ((LoniceraApplication) getApplication()).getBackupService();
    }

    public MessageServiceScheduler getMessageServiceScheduler() {
        return ((LoniceraApplication) getApplication()).getMessageServiceScheduler();
    }

    /**
     * Looks up the currency symbol by code and formats the amount with two decimal places.
     */
    public String formatMoney(double money, String currencyCode) {
        String symbol = Currencies.getCurrency(this, currencyCode).symbol;
        return FormatUtils.formatCurrency(this, money, 2, symbol);
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    /**
     * Reuses one lazily created dialog and swaps its message, so repeated calls never stack
     * dialogs.
     */
    public void showProgressDialog(int stringId) {
        if (progressDialog == null) {
            progressDialog = new MessageDialog(this);
        }
        progressDialog.setMessage(stringId);
        progressDialog.show();
    }

    public void showTitledProgressDialog(int titleId, int stringId) {
        if (titledProgressDialog == null) {
            titledProgressDialog = new MessageDialog2(this);
        }
        titledProgressDialog.setTitle(titleId);
        titledProgressDialog.setMessage(stringId);
        titledProgressDialog.show();
    }

    public void showConfirmDialog(int stringId, View.OnClickListener doneListener) {
        showConfirmDialog(getString(stringId), doneListener);
    }

    /**
     * Skipped while finishing so that no dialog is shown on a window that is going away.
     */
    public void showMessageDialog(String message) {
        if (isFinishing()) {
            return;
        }

        if (messageDialog == null) {
            messageDialog = new ProgressDialog(this);
        }
        messageDialog.setMessage(message);
        messageDialog.show();
    }

    /**
     * Unlike the other dialogs, a new confirm dialog is built on every call after the previous one
     * is dismissed, so the latest done listener is the one bound.
     */
    public void showConfirmDialog(String message, View.OnClickListener doneListener) {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        confirmDialog = new ConfirmDialog2(this);
        confirmDialog.setCancelable(true);
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setMessage(message);
        confirmDialog.setDoneButton(R.string.app_ok, doneListener);
        confirmDialog.show();
    }

    public void setBitmapCache(BitmapCache cache) {
        this.bitmapCache = cache;
    }

    public void setSwipeBackEnabled(boolean enabled) {
        this.swipeBackEnabled = enabled;
    }

    /**
     * Flags the current book as changed when asked, then starts a refresh; dataDirty is passed
     * through to the refresh manager as it is.
     */
    public void refreshData(boolean dataDirty, boolean accountBookChanged) {
        if (accountBookChanged) {
            getAccountManager().markCurrentAccountBookChanged(true);
        }
        getRefreshManager().refresh(dataDirty);
    }

    /**
     * A null book fails. The book's owner always passes. Anyone else needs a membership row in the
     * default member database whose role value is at least the required value. A toast is shown
     * only when showTip is true.
     */
    public boolean checkPermission(AccountBook book, MemberRole requiredRole, boolean showTip) {
        if (book == null) {
            if (showTip) {
                showToast(R.string.accountbook_not_exists);
            }
            return false;
        }


        long currentUserId = getSettings().getUserId();
        // The comparison uses the user id from settings, so a book with this user's id passes
        // without reading the member database.
        if (book.userId == currentUserId) {
            return true;
        }

        BookMember bookMember = BookMemberDao.find(getDefaultMemberDatabase(), book.id, currentUserId);
        if (bookMember == null) {
            if (showTip) {
                showToast(getString(R.string.app_need_permission, requiredRole.getLabel(getApplicationContext())));
            }
            return false;
        }

        // Equal values pass: a member whose role value is 2 meets a required value of 2, and one
        // with 1 fails.
        if (bookMember.role.value < requiredRole.value) {
            if (showTip) {
                showToast(getString(R.string.app_need_permission, requiredRole.getLabel(getApplicationContext())));
            }
            return false;
        }

        return true;
    }

    /**
     * Checks against whatever book the application currently holds, which may be null and then
     * fails as above.
     */
    public boolean checkPermission(MemberRole requiredRole, boolean showTip) {
        return checkPermission(getAccountBook(), requiredRole, showTip);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The system locale is recorded before the context is replaced, since the wrapped context
        // reports the app language instead.
        Language.systemLocale = LocaleUtils2.getLocale(newBase);
        // The locale context is built first and the skin wrapper goes around it, so the activity
        // sees both the app language and the skin wrapper.
        Context baseContext = LocaleUtils2.createLocaleContext(newBase, AppSettings.getInstance(newBase).getAppLanguage().getLocale());
        super.attachBaseContext(new SkinContextWrapper(baseContext));
    }

    public String getPageName() {
        return getClass().getSimpleName();
    }

    public void showMessageDialog(int stringId) {
        if (isFinishing()) {
            return;
        }

        if (messageDialog == null) {
            messageDialog = new ProgressDialog(this);
        }
        messageDialog.setMessage(stringId);
        messageDialog.show();
    }

    /**
     * Toasts go through the overridden getApplicationContext, so their text follows the app
     * language, not the system one.
     */
    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Always marks the current account book as changed as well.
     */
    public void refreshData(boolean dataDirty) {
        refreshData(dataDirty, true);
    }

    public SQLiteDatabase getDatabase(String databaseName) {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getMainDatabaseByName(databaseName);
    }

    public void showToast(int stringId) {
        Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does not refresh straight away: it sets the loaded flag, and the next onResume sees it,
     * clears it and calls refresh(true).
     */
    public void refreshAccountBook(boolean bookDirty) {
        if (bookDirty) {
            getAccountManager().markCurrentAccountBookChanged(true);
        }
        getRefreshManager().setLoaded(true);
    }

    /**
     * Default is true; a subclass returning false skips the passcode guard in onResume and the
     * markTime call in onPause.
     */
    public boolean shouldCheckLogin() {
        return true;
    }

    public SQLiteDatabase getNamedArchiveDatabase(String name) {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getNamedArchiveDatabase(name);
    }

    public Guesser getGuesser() {
        return ((LoniceraApplication) getApplication()).getGuesser();
    }

    public SQLiteDatabase getLedgerDatabaseByName(String workDbName) {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getLedgerDatabaseByName(workDbName);
    }

    public RefreshManager getRefreshManager() {
        return ((LoniceraApplication) getApplication()).getRefreshManager();
    }

    public DataManager getDataManager() {
        return ((LoniceraApplication) getApplication()).getDataManager();
    }

    public CacheStore getCacheStore() {
        return ((LoniceraApplication) getApplication()).getCacheStore();
    }

    public AccountBook getAccountBook() {
        return ((LoniceraApplication) getApplication()).getCurrentBook();
    }

    /**
     * Needs a current account book, since getAccountBookCurrencyCode reads the book's currency
     * code directly.
     */
    public String getCurrencySymbol() {
        Currency config = getAccountBookConfig();
        return config.symbol;
    }

    public String getAccountBookCurrencyCode() {
        return getAccountBook().currencyCode;
    }

    public Currency getAccountBookConfig() {
        String accountBookId = getAccountBookCurrencyCode();
        return Currencies.getCurrency(getApplicationContext(), accountBookId);
    }

    public void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    public void showLoadingDialog() {
        if (isFinishing()) {
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = new WaitDialog(this);
        }
        loadingDialog.show();
    }

    /**
     * Skipped while finishing; onDestroy dismisses the loading dialog anyway.
     */
    public void dismissLoadingDialog() {
        if (isFinishing()) {
            return;
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
    }

    public DiskCache getImageCache() {
        return ((LoniceraApplication) getApplication()).getImageCache();
    }

    public SQLiteDatabase getMainDatabase() {
        return ((LoniceraApplication) getApplication()).getCurrentDatabase();
    }

    public SQLiteDatabase getCurrentArchiveDatabase() {
        return ((LoniceraApplication) getApplication()).getCurrentArchiveDatabase();
    }

    public DatabasePool getDatabasePool() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getDatabasePool();
    }

    public AppSettings getSettings() {
        return ((LoniceraApplication) getApplication()).getSettings();
    }

    public SQLiteDatabase getDefaultDatabase() {
        return ((LoniceraApplication) getApplication()).getDefaultDatabase();
    }

    public SQLiteDatabase getDefaultMemberDatabase() {
        return ((LoniceraApplication) getApplication()).getDefaultMemberDatabase();
    }

    public SQLiteDatabase getDefaultArchiveDatabase() {
        return ((LoniceraApplication) getApplication()).getDefaultArchiveDatabase();
    }

    /**
     * Returns the application's default backup database; onCreate reads the cached stat from it
     * and onResume passes it to the gesture password check.
     */
    public SQLiteDatabase getSixthDatabase() {
        return ((LoniceraApplication) getApplication()).getDefaultBackupDatabase();
    }

    public SyncSettings getAccountManager() {
        return ((LoniceraApplication) getApplication()).getAccount();
    }

    /**
     * When the user is logged out, this shows a toast and opens login prefilled with the last
     * login email, and no sync runs. Otherwise it starts a sync task.
     */
    public void requireLogin() {
        if (!getSettings().isLoggedIn()) {
            showToast(R.string.app_no_login);
            String email = getSettings().getLastLoginEmail();
            ActivityNavigator.openLogin(this, email);
            return;
        }
        SyncTask syncTask = new SyncTask(this);
        syncTask.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void onComplete() {
                // After sync the data is refreshed as dirty, but the account book is not flagged
                // as changed.
                refreshData(true, false);
            }
        });
        syncTask.execute();
    }

    /**
     * Flags the current book as changed and leaves the refresh to the next onResume.
     */
    public void refreshAllData() {
        refreshAccountBook(true);
    }

    @Override
    public Context getApplicationContext() {
        Context context = super.getApplicationContext();
        Locale systemLocale = LocaleUtils2.getLocale(context);
        Locale appLocale = AppSettings.getInstance(context).getAppLanguage().getLocale();
        // When the app language matches the system locale, the plain application context is
        // returned; otherwise a new locale context is built on each call.
        if (systemLocale.equals(appLocale)) {
            return context;
        }

        return LocaleUtils2.createLocaleContext(context, appLocale);
    }

    @Override
    public void onBackPressed() {
        // An exception from the default back handling is printed and the activity is finished
        // instead of crashing.
        try {
            super.onBackPressed();
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The skin is installed only when the cached stat exists and is marked valid.
        StatInfo stat = JsonCacheDao.getStat(getSixthDatabase());
        if (stat != null && stat.isValid) {
            SkinInstaller.applySkin(this, getSettings().getEffectiveSkinStyle());
        }
        // These two snapshots are what onResume compares against to decide whether to recreate.
        locale = getSettings().getAppLanguage().getLocale();
        theme = getSettings().getEffectiveSkinStyle();
        bitmapCache = createBitmapCache();
        registerCloseReceiver();
        // Kept in a field so that onDestroy can unregister the same instance from the event bus.
        statusBarListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                applyStatusBarStyle();
            }
        };
        EventBus.getInstance().register("statusbar.change", statusBarListener);
    }

    @Override
    protected void onDestroy() {
        // Unregisters what onCreate registered and dismisses every dialog so none outlives the
        // window; fields are nulled after dismissal.
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (titledProgressDialog != null) {
            titledProgressDialog.dismiss();
            titledProgressDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        EventBus.getInstance().unregister("statusbar.change", statusBarListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.endEvent(this, this.getClass().getSimpleName());
        // The release here pairs with the acquire in onResume. onStop then asks ClickThrottle
        // whether it is busy.
        ClickThrottle.release();
        if (shouldCheckLogin()) {
            ClickThrottle.markTime();
        }
        // Pairs with addListener in onResume, so only resumed screens get refresh callbacks.
        getRefreshManager().removeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Bar colors are applied after onCreate so that subclasses' title and search views already
        // exist when their colors are read.
        applyStatusBarStyle();
        applyNavigationBarColor();

        if (swipeBackEnabled) {
            swipeConfig = new SlidrConfig.Builder().edge(true).build();
            Slidr.attach(this, swipeConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Skin theme = getSettings().getEffectiveSkinStyle();
        // A skin or language change made on another screen recreates this one, and the return
        // skips all the resume work below for this pass.
        if (this.theme != null && this.theme != theme) {
            this.recreate();
            return;
        }

        Language curLanguage = getSettings().getAppLanguage();
        if (this.locale != null && !this.locale.equals(curLanguage.getLocale())) {
            this.recreate();
            return;
        }

        AnalyticsManager.startEvent(this, this.getClass().getSimpleName());

        ClickThrottle.acquire();
        // The launch screen never starts an analytics session, and other screens start one only
        // when ClickThrottle does not report a recent event.
        if (!(this instanceof LaunchActivity) && !ClickThrottle.isRecent()) {
            AnalyticsManager.setUserId("" + getSettings().getUserId());
            AnalyticsManager.startSession(getApplicationContext());
        }

        if (shouldCheckLogin()) {
            // When the passcode lock time has passed, one guard opens, in this order of priority:
            // a recorded passcode error, then a numeric password, then a gesture password.
            if (!ClickThrottle.isWithin(getSettings().getPasscodeLockTime().toMillis())) {
                if (getSettings().isPasscodeError()) {
                    ActivityNavigator.openAccountPasswordGuard(this);
                } else if (getSettings().isNumericPasswordEnabled()) {
                    ActivityNavigator.openNumericPasswordGuard(this);
                } else if (getSettings().isGesturePasswordEnabled(getSixthDatabase())) {
                    ActivityNavigator.openGesturePasswordGuard(this);
                }
            }
        }

        getRefreshManager().addListener(this);
        // While a refresh is running, the loaded flag is cleared so the check below does not start
        // a second one.
        if (getRefreshManager().isRefreshing()) {
            getRefreshManager().setLoaded(false);
        }
        // A flag set by refreshAccountBook is consumed here: cleared, then a full dirty refresh is
        // started.
        if (getRefreshManager().isLoaded()) {
            getRefreshManager().setLoaded(false);
            getRefreshManager().refresh(true);
        }
        onDataRefreshed();

        // The message service is scheduled only for a logged-in user and stopped otherwise,
        // checked again on every resume.
        if (getSettings().isLoggedIn()) {
            getMessageServiceScheduler().schedule();
        } else {
            getMessageServiceScheduler().stop();
        }
    }

    /**
     * Both save overloads print any exception from the default state saving and carry on instead
     * of crashing.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        try {
            super.onSaveInstanceState(outState, outPersistentState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Background work is scheduled only when ClickThrottle is not busy: the analytics session
        // ends, sync is scheduled, and backup too for paid members.
        if (!ClickThrottle.isBusy()) {
            AnalyticsManager.endSession(getApplicationContext());

            getAutoSyncHandler().scheduleSync();

            if (getSettings().isPaidMember()) {
                getBackupService().scheduleBackup();
            }
        }
    }

}
