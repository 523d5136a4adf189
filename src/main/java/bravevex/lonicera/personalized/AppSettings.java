/*
 * Keeps app-wide user preferences in one shared instance, backed by the PrefsStore that
 * AppSettingsDbHelper opens; each getter reads a fixed key with a fixed default, and each setter
 * writes that key back. Some getters combine several sources. Lock-screen checks also need a valid
 * stat record from the given database and, for fingerprints, permission, hardware and an enrolled
 * fingerprint. Login needs both a positive user id and a non-empty token. Skin and dark-theme
 * choices apply only while the Membership held by the per-user SyncSettings is valid. Widget and
 * import configs are stored as JSON text under single keys and rewritten whole on each change.
 */
package bravevex.lonicera.personalized;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.prefs.PrefsStore;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.security.LockTime;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.appwidget.WidgetConfig;
import bravevex.lonicera.appwidget.WidgetItem;
import bravevex.lonicera.appwidget.WidgetType;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.importer.ImportConfig;
import bravevex.lonicera.model.ConfigJsonUtils;
import bravevex.lonicera.model.DarkThemeSchedule;
import bravevex.lonicera.model.Language;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.skin.Skin;
import bravevex.lonicera.util2.FingerprintUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.util2.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户偏好设置
 *
 */
public class AppSettings {
    /**
     * 今日支出小组件
     */
    public final static WidgetItem todayExpenseWidget = new WidgetItem(WidgetType.TODAY_EXPENSE);

    /**
     * 支持的小组件类型
     */
    public final static WidgetItem[] appWidgetTypes = new WidgetItem[]{new WidgetItem(WidgetType.TODAY_EXPENSE), new WidgetItem(WidgetType.MONTH_EXPENSE), new WidgetItem(WidgetType.ASSETS_NET),};
    /**
     * Created by the first getInstance call and then reused, so the Context from that first call
     * is the one kept in context and later used by getUserNickname and getSyncSettings.
     */
    private static AppSettings instance;
    private PrefsStore prefs;
    private Context context;

    /**
     * Opens the store through the AppSettingsDbHelper singleton, so this object shares one store
     * with every other user of that helper.
     */
    private AppSettings(Context context) {
        this.prefs = AppSettingsDbHelper.getInstance(context).open();
        this.context = context;
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance and end up
     * holding different objects.
     */
    public static synchronized AppSettings getInstance(Context appContext) {
        if (instance == null) {
            instance = new AppSettings(appContext);
        }

        return instance;
    }

    /**
     * 密码重试次数
     */
    public int getPasswordAttemptsLeft() {
        // Default of 6 must stay equal to the value written by markUnlocked, or a fresh
        // install and a reset would start from different counts.
        return prefs.getInt("passcode_retry_times", 6);
    }

    /**
     * The count is stored as given, with no range check; callers decide how to count down and when
     * to stop.
     */
    public void setPasswordAttemptsLeft(int passcodeRetryTimes) {
        prefs.putInt("passcode_retry_times", passcodeRetryTimes);
    }

    /**
     * 重置密码重试次数
     */
    public void markUnlocked() {
        // Writes the same literal 6 that getPasswordAttemptsLeft uses as its default, restoring
        // the full attempt count.
        prefs.putInt("passcode_retry_times", 6);
    }

    /**
     * 是否设置密码
     */
    public boolean isNumericPasswordEnabled() {
        return prefs.getBoolean("set_passcode", false);
    }

    public void setNumericPasswordEnabled(boolean set) {
        prefs.putBoolean("set_passcode", set);
    }

    /**
     * 密码
     */
    public String getNumericPassword() {
        return prefs.getString("passcode", null);
    }

    public void setNumericPassword(String passcode) {
        prefs.putString("passcode", passcode);
    }

    /**
     * 手势密码
     */
    public String getGesturePassword() {
        return prefs.getString("gesture_passcode", null);
    }

    public void setGesturePassword(String gesturePasscode) {
        prefs.putString("gesture_passcode", gesturePasscode);
    }

    /**
     * 使用手势密码
     */
    public boolean isGesturePasswordEnabled(SQLiteDatabase db) {
        // The stored flag only counts when the stat record read from db exists and is marked
        // valid; otherwise this returns false but leaves the flag unchanged, so it applies again
        // once the record is valid.
        StatInfo stat = JsonCacheDao.getStat(db);
        if (stat == null) {
            return false;
        }
        if (!stat.isValid) {
            return false;
        }

        return prefs.getBoolean("use_gesture_passcode", false);
    }

    public void setGesturePasswordEnabled(boolean useGesturePasscode) {
        prefs.putBoolean("use_gesture_passcode", useGesturePasscode);
    }

    /**
     * 使用指纹解锁
     */
    public boolean isFingerprintUnlockEnabled(Context appContext, SQLiteDatabase db) {
        // Each gate returns false before the stored flag is read: missing USE_FINGERPRINT
        // permission, no fingerprint hardware, no enrolled fingerprint, then a missing or invalid
        // stat record. None of them clears the flag, so it takes effect again once every gate
        // passes.
        if (!PermissionRequester.hasPermissions(appContext, new String[]{Manifest.permission
                .USE_FINGERPRINT})) {
            return false;
        }

        if (!FingerprintUtils.isFingerprintHardwareDetected(appContext)) {
            return false;
        }

        if (!FingerprintUtils.hasEnrolledFingerprints2(appContext)) {
            return false;
        }

        StatInfo stat = JsonCacheDao.getStat(db);
        if (stat == null) {
            return false;
        }
        if (!stat.isValid) {
            return false;
        }

        return prefs.getBoolean("use_fingerprint_unlock", false);
    }

    public void setFingerprintUnlockEnabled(boolean useFingerprintUnlock) {
        prefs.putBoolean("use_fingerprint_unlock", useFingerprintUnlock);
    }

    /**
     * 解锁间隔时间
     */
    public LockTime getPasscodeLockTime() {
        // The lock time is stored as its seconds value and mapped back through
        // LockTime.fromSeconds; when nothing is stored, the S30 value is used.
        return LockTime.fromSeconds(prefs.getInt("passcode_lock_time", LockTime.S30.seconds));
    }

    public void setPasscodeLockTime(LockTime passcodeLockTime) {
        prefs.putInt("passcode_lock_time", passcodeLockTime.seconds);
    }

    /**
     * 第一次启动
     */
    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh or cleared store reports a first launch until
        // setFirstLaunch(false) is called.
        return prefs.getBoolean("is_first_launch", true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        prefs.putBoolean("is_first_launch", firstLaunch);
    }

    /**
     * 用户最后一次输入的邮箱号
     */
    public String getLastLoginEmail() {
        return prefs.getString("last_login_email", null);
    }

    public void setLastLoginEmail(String lastLoginEmail) {
        prefs.putString("last_login_email", lastLoginEmail);
    }


    /**
     * 显示账户余额
     */
    public boolean isShowAccountBalance() {
        return prefs.getBoolean("display_account_balance", true);
    }

    public void setShowAccountBalance(boolean displayAccountBalance) {
        prefs.putBoolean("display_account_balance", displayAccountBalance);
    }

    /**
     * 交易记录中的时间是否显示
     */
    public boolean isDisplayTransactionTime() {
        return prefs.getBoolean("display_transaction_time", true);
    }

    public void setDisplayTransactionTime(boolean displayTransactionTime) {
        prefs.putBoolean("display_transaction_time", displayTransactionTime);
    }

    /**
     * 显示项目
     */
    public boolean isDisplayProject() {
        return prefs.getBoolean("display_project", true);
    }

    public void setDisplayProject(boolean displayProject) {
        prefs.putBoolean("display_project", displayProject);
    }

    /**
     * 显示商家
     */
    public boolean isDisplayMerchant() {
        return prefs.getBoolean("display_merchant", true);
    }

    public void setDisplayMerchant(boolean displayMerchant) {
        prefs.putBoolean("display_merchant", displayMerchant);
    }

    /**
     * 显示标签
     */
    public boolean isDisplayTag() {
        return prefs.getBoolean("display_tag", true);
    }

    public void setDisplayTag(boolean displayTag) {
        prefs.putBoolean("display_tag", displayTag);
    }

    /**
     * 显示图片
     */
    public boolean isDisplayPicture() {
        return prefs.getBoolean("display_picture", true);
    }

    public void setDisplayPicture(boolean displayPicture) {
        prefs.putBoolean("display_picture", displayPicture);
    }

    /**
     * 显示货币符号
     */
    public boolean isDisplayCurrencySymbol() {
        return prefs.getBoolean("display_currency_symbol", true);
    }

    public void setDisplayCurrencySymbol(boolean displayCurrencySymbol) {
        prefs.putBoolean("display_currency_symbol", displayCurrencySymbol);
    }

    /**
     * 类别选择时，选择父类
     */
    public boolean isParentCategorySelected() {
        return prefs.getBoolean("parent_category_selection", true);
    }

    public void setParentCategorySelected(boolean parentCategorySelection) {
        prefs.putBoolean("parent_category_selection", parentCategorySelection);
    }

    /**
     * 是否隐藏资产
     */
    public boolean isAmountHidden() {
        return prefs.getBoolean("account_hide_assets", false);
    }

    public void setAmountHidden(boolean accountHideAssets) {
        prefs.putBoolean("account_hide_assets", accountHideAssets);
    }

    /**
     * 账户管理的布局方式
     */
    public int getAccountLayout() {
        // Defaults to layout 2 when nothing has been stored.
        return prefs.getInt("account_layout", 2);
    }

    public void setAccountLayout(int accountLayout) {
        // Only 1 and 2 are accepted; any other value, such as 3, returns without writing, so the
        // previous layout stays.
        if (accountLayout != 1 && accountLayout != 2) {
            return;
        }
        prefs.putInt("account_layout", accountLayout);
    }

    /**
     * 是否显示一级类别
     */
    public boolean isShowCategoryPath() {
        // Reads the same display_parent_category key that setDisplayParentCategory writes, even
        // though the method names differ.
        return prefs.getBoolean("display_parent_category", false);
    }

    public void setDisplayParentCategory(boolean displayParentCategory) {
        prefs.putBoolean("display_parent_category", displayParentCategory);
    }

    /**
     * 本次app会话最后活动时间
     */
    public long getLastSessionTime() {
        // Returns -1 until a session time has been stored.
        return prefs.getLong("last_session_time", -1L);
    }

    public void setLastSessionTime(long lastSessionTime) {
        prefs.putLong("last_session_time", lastSessionTime);
    }

    /**
     * 密码是否输入错误
     */
    public boolean isPasscodeError() {
        return prefs.getBoolean("passcode_error", false);
    }

    /**
     * Writes the passcode_error flag that isPasscodeError reads.
     */
    public void setAccountPasswordRequired(boolean passcodeError) {
        prefs.putBoolean("passcode_error", passcodeError);
    }

    /**
     * 从服务器拿到的app版本号
     */
    public long getServerVersionCode() {
        // Returns 0 until a version from the server has been stored.
        return prefs.getLong("server_version_code", 0);
    }

    public void setServerVersionCode(long serverVersionCode) {
        prefs.putLong("server_version_code", serverVersionCode);
    }

    public void setServerTime(long serverTime) {
        prefs.putLong("server_time", serverTime);
    }

    /**
     * 上次更新通知的时间
     */
    public long getLastUpdatePromptTime() {
        return prefs.getLong("last_notify_update_time", 0);
    }

    public void setLastUpdatePromptTime(long time) {
        prefs.putLong("last_notify_update_time", time);
    }


    /**
     * 用户邮箱号
     */
    public String getEmail() {
        return prefs.getString("user_email", null);
    }

    /**
     * 微信用户ID
     */
    public String getWeixinId() {
        return prefs.getString("user_weixin_id", null);
    }

    /**
     * qq用户ID
     */
    public String getQqId() {
        return prefs.getString("user_qq_id", null);
    }

    /**
     * 新浪微博用户ID
     */
    public String getWeiboId() {
        return prefs.getString("user_weibo_id", null);
    }

    /**
     * googleId
     */
    public String getGoogleId() {
        return prefs.getString("user_google_id", null);
    }

    /**
     * 微信名称
     */
    public String getWeixinName() {
        return prefs.getString("user_weixin_name", null);
    }

    /**
     * qq昵称
     */
    public String getQqName() {
        return prefs.getString("user_qq_name", null);
    }

    /**
     * 新浪微博昵称
     */
    public String getWeiboName() {
        return prefs.getString("user_weibo_name", null);
    }

    /**
     * google名称
     */
    public String getGoogleName() {
        return prefs.getString("user_google_name", null);
    }

    /**
     * 用户访问凭证
     */
    public String getToken() {
        return prefs.getString("user_token", null);
    }


    /**
     * 获取用户ID
     */
    public long getUserId() {
        // Returns 0 when no user is stored; isLoggedIn treats any value of 0 or below as logged
        // out.
        return prefs.getLong("user_id", 0);
    }

    /**
     * 获取上次检查汇率的时间
     */
    public long getLastExchangeRateUpdateTime() {
        // Returns -1 when no exchange-rate check has been recorded.
        return prefs.getLong("last_exchange_rate_update_time", -1);
    }

    public void setLastExchangeRateUpdateTime(long lastExchangeRateUpdateTime) {
        prefs.putLong("last_exchange_rate_update_time", lastExchangeRateUpdateTime);
    }

    /**
     * 清除用户
     */
    public void clearUser() {
        setUserAccount(null);
    }

    /**
     * 保存用户信息
     */
    public void setUserAccount(UserAccount userAccount) {
        // A null account removes every user key; a non-null one writes all of them. Both branches
        // cover the same twenty keys, so no stale field from a previous user survives a clear.
        String userId = "";
        if (userAccount == null) {
            prefs.remove("user_id");
            prefs.remove("user_email");
            prefs.remove("user_weixin_id");
            prefs.remove("user_qq_id");
            prefs.remove("user_google_id");
            prefs.remove("user_weibo_id");

            prefs.remove("user_weixin_name");
            prefs.remove("user_qq_name");
            prefs.remove("user_weibo_name");
            prefs.remove("user_google_name");

            prefs.remove("user_token");
            prefs.remove("user_createTime");
            prefs.remove("user_lastLoginTime");
            prefs.remove("user_level");

            prefs.remove("user_max_transaction_count");
            prefs.remove("user_max_account_count");
            prefs.remove("user_max_budget_count");
            prefs.remove("user_max_bill_count");
            prefs.remove("user_max_project_count");
            prefs.remove("user_max_category_count");
        } else {
            prefs.putLong("user_id", userAccount.userId);
            prefs.putString("user_email", userAccount.email);
            prefs.putString("user_weixin_id", userAccount.weixinId);
            prefs.putString("user_qq_id", userAccount.qqId);
            prefs.putString("user_google_id", userAccount.googleId);
            prefs.putString("user_weibo_id", userAccount.weiboId);

            prefs.putString("user_weixin_name", userAccount.weixinName);
            prefs.putString("user_qq_name", userAccount.qqName);
            prefs.putString("user_weibo_name", userAccount.weiboName);
            prefs.putString("user_google_name", userAccount.googleName);

            prefs.putString("user_token", userAccount.token);
            prefs.putLong("user_createTime", userAccount.createTime);
            prefs.putLong("user_lastLoginTime", userAccount.lastLoginTime);
            prefs.putInt("user_level", userAccount.level);

            prefs.putInt("user_max_transaction_count", userAccount.maxTransactionCount);
            prefs.putInt("user_max_account_count", userAccount.maxAccountCount);
            prefs.putInt("user_max_budget_count", userAccount.maxBudgetCount);
            prefs.putInt("user_max_bill_count", userAccount.maxBillCount);
            prefs.putInt("user_max_project_count", userAccount.maxProjectCount);
            prefs.putInt("user_max_category_count", userAccount.maxCategoryCount);

            // Turns the numeric id into its decimal text for analytics; for example, user 42
            // becomes "42". When the account is cleared, the empty string is passed instead.
            userId = userAccount.userId + "";
        }
        // Runs after the preference writes in both branches, so analytics gets the new id or the
        // empty string whether the user was set or cleared.
        AnalyticsManager.setUserId(userId);
    }

    /**
     * 用户的昵称
     * 优先返回单独设置的昵称
     * 其次邮箱
     */
    public String getUserNickname() {
        // Returns null when logged out. Otherwise a non-empty nickname from the cached UserProfile
        // is used first, and if there is none, the stored email is passed through
        // StringUtils.getEmailAccount.
        if (!isLoggedIn()) {
            return null;
        }

        UserProfile userProfile = LoniceraApplication.from(context).getCacheStore().getUserProfile();
        if (userProfile != null && !TextUtils.isEmpty(userProfile.nickname)) {
            return userProfile.nickname;
        }

        String userName = getEmail();
        userName = StringUtils.getEmailAccount(userName);

        return userName;
    }

    /**
     * 用户是否是付费会员
     */
    public boolean isPaidMember() {
        // Each call builds a fresh SyncSettings for the current user and reads its Membership; a
        // missing record means not paid.
        if (!isLoggedIn()) {
            return false;
        }

        Membership membership = getSyncSettings().getMembership();
        if (membership == null) {
            return false;
        }
        return membership.valid;
    }

    /**
     * 用户是否登录
     */
    public boolean isLoggedIn() {
        // Both parts are required: for example, a stored id of 42 with a null or empty token still
        // counts as logged out.
        if (getUserId() <= 0) {
            return false;
        }

        return !TextUtils.isEmpty(getToken());
    }

    /**
     * 用户是否用邮箱登录
     */
    public boolean isLoggedInWithEmail() {
        // True only when the user is logged in and the stored email is non-empty.
        return isLoggedIn() && !TextUtils.isEmpty(getEmail());
    }

    /**
     * 获得app语言
     */
    public Language getAppLanguage() {
        // The language is stored as its int code and mapped back through Language.fromCode, with
        // Language.SYSTEM as the default.
        return Language.fromCode(prefs.getInt("app_language", Language.SYSTEM.code));
    }

    public void setAppLanguage(Language appLanguage) {
        prefs.putInt("app_language", appLanguage.code);
    }

    /**
     * Gives direct access to the store; writes made through it skip setter checks such as the
     * 1-or-2 rule in setAccountLayout.
     */
    public PrefsStore getPrefs() {
        return prefs;
    }

    /**
     * 记录app当前运行的版本号
     */
    public long getAppRunningVersion() {
        // Returns -1 until a running version has been recorded.
        return prefs.getLong("app_running_version", -1);
    }

    public void setAppRunningVersion(long appRunningVersion) {
        prefs.putLong("app_running_version", appRunningVersion);
    }

    /**
     * 读取小组件配置
     */
    public WidgetConfig getAppWidgetConfig(SQLiteDatabase db, int appWidgetId) {
        // All widget configs live in one JSON string keyed by widget id as text. This returns null
        // when that id has no entry or when building the WidgetConfig throws JSONException.
        String configsJson = prefs.getString("appwidget_configs", null);
        JSONObject configJson = ConfigJsonUtils.findConfig(configsJson, String.valueOf(appWidgetId));
        if (configJson != null) {
            try {
                return new WidgetConfig(db, configJson);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * A null config is ignored. Otherwise the whole JSON string is read, updated by
     * ConfigJsonUtils.putConfig and written back.
     */
    public void saveAppWidgetConfig(WidgetConfig config) {
        if (config == null) {
            return;
        }

        String configsJson = prefs.getString("appwidget_configs", null);
        String newConfigsJson = ConfigJsonUtils.putConfig(configsJson, config);
        prefs.putString("appwidget_configs", newConfigsJson);
    }

    /**
     * Rewrites the whole config string without the entry for this widget id.
     */
    public void removeAppWidgetConfig(int appWidgetId) {
        String configsJson = prefs.getString("appwidget_configs", null);
        String newConfigsJson = ConfigJsonUtils.removeConfig(configsJson, String.valueOf(appWidgetId));
        prefs.putString("appwidget_configs", newConfigsJson);
    }

    /**
     * 帮助文章是否已读
     */
    public boolean isHelpViewed() {
        return prefs.getBoolean("help_articles_read", false);
    }

    public void setHelpViewed(boolean helpArticlesRead) {
        prefs.putBoolean("help_articles_read", helpArticlesRead);
    }

    /**
     * 获取app皮肤风格
     */
    public Skin getSkinStyle() {
        // For non-members this returns DEFAULT, but the stored code is kept, so the chosen skin
        // comes back once membership is valid again.
        if (!isPaidMember()) {
            return Skin.DEFAULT;
        }
        return Skin.fromCode(prefs.getInt("app_skin_style", Skin.DEFAULT.code));
    }

    /**
     * Stored whatever the membership state; getSkinStyle applies the membership check on read.
     */
    public void setAppSkinStyle(Skin skinStyle) {
        prefs.putInt("app_skin_style", skinStyle.code);
    }

    /**
     * 获取当前有效的皮肤风格
     */
    public Skin getEffectiveSkinStyle() {
        // An active dark-theme schedule overrides the chosen skin with NIGHT. Because
        // getDarkThemeSchedule returns NONE for non-members, only members reach the schedule they
        // stored.
        DarkThemeSchedule autoDarkTheme = getDarkThemeSchedule();
        if (autoDarkTheme.isActiveNow()) {
            return Skin.NIGHT;
        }
        return getSkinStyle();
    }

    /**
     * 是否沉浸式状态栏
     */
    public boolean isSteepStatusBar() {
        // Defaults to true when the key has never been written.
        return prefs.getBoolean("steep_statusbar", true);
    }

    /**
     * 获得最近使用过的导入配置
     */
    public ImportConfig getDefaultImportConfig(Context context) {
        // Scans from the end of the list, returning the last config that has been used and is not
        // deleted. For example, [custom(used), alipay(unused), weixin(used)] gives weixin. It
        // returns null when nothing qualifies or the stored list cannot be parsed.
        List<ImportConfig> configs = getImportConfigs(context);
        if (configs == null || configs.isEmpty()) {
            return null;
        }

        for (int i = configs.size() - 1; i >= 0; i--) {
            ImportConfig config = configs.get(i);
            if (config.hasUsed && !config.deleted) {
                return config;
            }
        }

        return null;
    }

    public List<ImportConfig> getImportConfigs(Context context) {
        String jsonStr = prefs.getString("import_configs", null);
        // With nothing stored, the four built-in configs are created and saved at once, so later
        // reads parse them. Because saveImportConfigs stores null for an empty list, saving an
        // empty list brings the defaults back on the next read.
        if (TextUtils.isEmpty(jsonStr)) {
            List<ImportConfig> result = new ArrayList<>();
            result.add(ImportConfig.customConfig(context));
            result.add(ImportConfig.sproutsConfig(context));
            result.add(ImportConfig.alipayConfig(context));
            result.add(ImportConfig.weixinConfig(context));
            saveImportConfigs(result);
            return result;
        }

        // Any JSONException, including an element that is not an object, abandons the whole list
        // and returns null.
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            List<ImportConfig> result = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                result.add(new ImportConfig(jsonObj));
            }
            // Deleted entries are dropped from the result. The i-- keeps the index on the element
            // that moved into the freed slot: for [a, b(deleted), c], removing b at 1 brings i
            // back to 0, and the loop then checks c at 1.
            for (int i = 0; i < result.size(); i++) {
                ImportConfig importConfig = result.get(i);
                if (importConfig.deleted) {
                    result.remove(i--);
                }
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void addImportConfig(Context context, ImportConfig importConfig) {
        List<ImportConfig> result = getImportConfigs(context);
        // A null result means the stored JSON could not be parsed; starting from an empty list
        // makes the save below replace that text.
        if (result == null) {
            result = new ArrayList<>();
        }
        // Appended at the end, which is where getDefaultImportConfig starts its backward scan.
        result.add(importConfig);

        saveImportConfigs(result);
    }

    public void updateImportConfig(Context context, ImportConfig importConfig) {
        List<ImportConfig> result = getImportConfigs(context);
        // When there is nothing to update, nothing is saved.
        if (result == null || result.isEmpty()) {
            return;
        }

        // Matches by id and replaces the entry in place, keeping its position. If no id matches,
        // the list is still saved. Since getImportConfigs already dropped deleted entries, that
        // save also purges them from storage.
        for (int i = 0; i < result.size(); i++) {
            ImportConfig config = result.get(i);
            if (importConfig.id == config.id) {
                result.remove(i);
                result.add(i, importConfig);
                break;
            }
        }

        saveImportConfigs(result);
    }

    public void deleteImportConfig(Context context, ImportConfig importConfig) {
        // A soft delete that changes the caller's object. The entry is saved marked deleted and
        // stays in storage until a later update or add rewrites the list from the filtered read;
        // readers skip it in the meantime.
        importConfig.deleted = true;
        updateImportConfig(context, importConfig);
    }

    public void saveImportConfigs(List<ImportConfig> importConfigList) {
        // An empty or null list stores null, which makes the next getImportConfigs seed the four
        // defaults again.
        if (importConfigList == null || importConfigList.isEmpty()) {
            prefs.putString("import_configs", null);
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < importConfigList.size(); i++) {
            try {
                ImportConfig importConfig = importConfigList.get(i);
                jsonArray.put(importConfig.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        prefs.putString("import_configs", jsonArray.toString());
    }

    public ImportConfig getImportConfig(Context context, long configId) {
        List<ImportConfig> importConfigList = getImportConfigs(context);
        if (importConfigList == null || importConfigList.isEmpty()) {
            return null;
        }

        for (int i = 0; i < importConfigList.size(); i++) {
            ImportConfig importConfig = importConfigList.get(i);
            // Deleted entries are skipped, and the first config with a matching id wins; null
            // means no such config.
            if (importConfig.id == configId && !importConfig.deleted) {
                return importConfig;
            }
        }

        return null;
    }

    /**
     * 获得上次选择的文件目录
     */
    public String getLastChooserPath() {
        return prefs.getString("last_selected_file_path", null);
    }

    public void setLastChooserPath(String lastSelectedFilePath) {
        prefs.putString("last_selected_file_path", lastSelectedFilePath);
    }

    /**
     * 获取同步设置项目
     */
    public SyncSettings getSyncSettings() {
        // Logged-out users get the default store from the one-argument constructor. A logged-in
        // user gets a store named after their id, so each account keeps separate sync settings.
        // Every call opens a new SyncSettings.
        if (!isLoggedIn()) {
            return new SyncSettings(context);
        }
        long userId = getUserId();
        if (userId <= 0) {
            return new SyncSettings(context);
        }

        return new SyncSettings(context, PersonalizedDbHelper.getDbName(userId));
    }

    /**
     * 获得自动夜间模式配置区间
     */
    public DarkThemeSchedule getDarkThemeSchedule() {
        // Non-members always get NONE, while the stored value is kept for when membership is valid
        // again.
        if (!isPaidMember()) {
            return DarkThemeSchedule.NONE;
        }
        // The schedule is stored as its range value and mapped back through
        // DarkThemeSchedule.fromCode, with NONE as the default.
        return DarkThemeSchedule.fromCode(prefs.getInt("auto_dark_theme", DarkThemeSchedule.NONE.range));
    }

    public void setDarkThemeSchedule(DarkThemeSchedule autoDarkTheme) {
        // Stored whatever the membership state; the membership check happens only on read.
        prefs.putInt("auto_dark_theme", autoDarkTheme.range);
    }

}
