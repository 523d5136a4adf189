/*
 * Holds settings that belong to one user's data, in a store opened through PersonalizedDbHelper:
 * the default store from the one-argument constructor, or a named store that
 * AppSettings.getSyncSettings chooses per user. Simple values map to single keys. Per-book change
 * flags, search history, currency lists, excluded book ids, backup configs and the membership
 * record are packed into JSON, comma-separated or Base64 text and rewritten whole on each change.
 * Saving the membership posts "event.very.update" on EventBus so that listeners can reload it.
 */
package bravevex.lonicera.personalized;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.prefs.PrefsStore;
import bravevex.lonicera.backup.LocalBackupConfig;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.model.ReminderTime;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.util2.Base64Utils;
import bravevex.lonicera.util2.JsonUtils;
import bravevex.lonicera.util2.LocaleUtils2;
import bravevex.lonicera.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步数据设置
 *
 */
public class SyncSettings {

    private Context context;
    private PrefsStore prefs;

    public SyncSettings(Context context) {
        this.context = context;
        this.prefs = new PersonalizedDbHelper(context).open();
    }

    public SyncSettings(Context context, String dbName) {
        this.context = context;
        this.prefs = new PersonalizedDbHelper(context, dbName).open();
    }

    /**
     * 记录账目本是否有改动
     */
    public boolean isAccountBookDataChanged(String accountBookId) {
        // Flags for all account books share one JSON object keyed by book id; a missing string or
        // missing id reads as false. The value is cast to boolean, so only Boolean values are
        // expected under each id.
        String accountBookJson = prefs.getString("account_book_data_changed_2", null);
        Object value = JsonUtils.getJsonValue(accountBookJson, accountBookId);
        if (value == null) {
            return false;
        }
        return (boolean) value;
    }

    /**
     * 记录当前账目本是否有改动
     */
    public void markCurrentAccountBookChanged(boolean changed) {
        // Applies the flag to whatever book id getCurrentAccountBookId currently holds.
        setAccountBookDataChanged(getCurrentAccountBookId(), changed);
    }

    public void setAccountBookDataChanged(String accountBookId, boolean changed) {
        String accountBookJson = prefs.getString("account_book_data_changed_2", null);
        // Read-modify-write of the whole object: other books' flags are kept, and this id's flag
        // is added or replaced.
        String newAccountBookStr = JsonUtils.putJsonValue(accountBookJson, accountBookId, changed);
        prefs.putString("account_book_data_changed_2", newAccountBookStr);
    }

    /**
     * 是否有账目本改动
     */
    public boolean isAnyAccountBookDataChanged() {
        String accountBookJson = prefs.getString("account_book_data_changed_2", null);
        // True when any book's flag is true. Clearing a flag writes false rather than removing the
        // id, so cleared books no longer count.
        return JsonUtils.containsValue(accountBookJson, true);
    }

    /**
     * 当前账户本ID
     */
    public String getCurrentAccountBookId() {
        return prefs.getString("current_account_book_id", null);
    }

    public void setCurrentAccountBookId(String currentAccountBookId) {
        prefs.putString("current_account_book_id", currentAccountBookId);
    }

    /**
     * 上次添加交易记录的时间
     */
    public long getLastCreateTime() {
        // Returns -1 until a transaction creation time has been recorded.
        return prefs.getLong("last_add_transaction_time", -1);
    }

    public void setLastCreateTime(long lastAddTransactionTime) {
        prefs.putLong("last_add_transaction_time", lastAddTransactionTime);
    }

    /**
     * 上次添加交易记录的发布时间
     */
    public long getLastDatePosted() {
        return prefs.getLong("last_add_transaction_posted_time", -1);
    }

    public void setLastDatePosted(long lastAddTransactionPostedTime) {
        prefs.putLong("last_add_transaction_posted_time", lastAddTransactionPostedTime);
    }

    /**
     * 上次创建交易记录时的项目ID
     */
    public long getLastProjectId() {
        // Returns -1 when no project was recorded with the last transaction.
        return prefs.getLong("last_add_transaction_project_id", -1);
    }

    public void setLastProjectId(long lastAddTransactionProjectId) {
        prefs.putLong("last_add_transaction_project_id", lastAddTransactionProjectId);
    }

    public void setLastSyncTime(long lastSyncTime) {
        prefs.putLong("last_sync_time", lastSyncTime);
    }

    /**
     * 上次刷新时间
     */
    public long getLastRefreshTime() {
        // Returns -1 until a refresh has been recorded.
        return prefs.getLong("last_refresh_time", -1);
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        prefs.putLong("last_refresh_time", lastRefreshTime);
    }

    /**
     * 仅在wifi下同步
     */
    public boolean isOnlyWifiSync() {
        return prefs.getBoolean("sync_only_wifi", false);
    }

    public void setOnlyWifiSync(boolean syncOnlyWifi) {
        prefs.putBoolean("sync_only_wifi", syncOnlyWifi);
    }

    /**
     * 自动同步
     */
    public boolean isAutoSync() {
        // Auto sync defaults to on, while wifi-only defaults to off.
        return prefs.getBoolean("sync_auto", true);
    }

    public void setAutoSync(boolean syncAuto) {
        prefs.putBoolean("sync_auto", syncAuto);
    }

    /**
     * 保存搜索关键字，每个关键字以Base64编码
     */
    public void setSearchKeywords(List<String> searchKeywords) {
        // An empty or null list stores null, which getSearchHistory reads back as null.
        if (searchKeywords == null || searchKeywords.isEmpty()) {
            prefs.putString("search_keywords", null);
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < searchKeywords.size(); i++) {
                try {
                    String keyword = searchKeywords.get(i);
                    // Each keyword is Base64-encoded from its UTF-8 bytes before joining, so a
                    // comma typed inside a keyword cannot split it on read. A null element throws
                    // NullPointerException here. UTF-8 support is required on every Java platform,
                    // so the rethrow below is not expected to run.
                    keyword = Base64Utils.encode(keyword.getBytes("utf-8"));
                    sb.append(keyword);
                    if (i < searchKeywords.size() - 1) {
                        sb.append(",");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
            prefs.putString("search_keywords", sb.toString());
        }
    }

    /**
     * 增加一个搜索关键字
     */
    public void addSearchHistory(String keyword) {
        List<String> result = getSearchHistory();
        if (result == null || result.isEmpty()) {
            result = new ArrayList<>();
        }

        // A repeated keyword is moved to the front instead of being stored twice; for example,
        // adding b to [a, b, c] gives [b, a, c].
        if (result.contains(keyword)) {
            result.remove(keyword);
        }
        result.add(0, keyword);

        // Caps history at 24 entries by dropping from the end, so the oldest keyword goes first
        // when a 25th distinct one is added.
        while (result.size() > 24) {
            result.remove(result.size() - 1);
        }

        setSearchKeywords(result);
    }

    /**
     * 删除一个搜索关键字
     */
    public void removeSearchHistory(String keyword) {
        List<String> result = getSearchHistory();
        if (result == null || result.isEmpty()) {
            return;
        }

        // If this removes the last keyword, setSearchKeywords stores null for the empty list.
        result.remove(keyword);
        setSearchKeywords(result);
    }

    public List<String> getSearchHistory() {
        String searchKeywordsJson = prefs.getString("search_keywords", null);
        // Returns null rather than an empty list when nothing is stored; callers such as
        // addSearchHistory check for both.
        if (TextUtils.isEmpty(searchKeywordsJson)) {
            return null;
        }

        String[] keywords = searchKeywordsJson.split(",");
        if (keywords == null || keywords.length <= 0) {
            return null;
        }
        // A resizable ArrayList is returned because addSearchHistory inserts into and removes from
        // it directly.
        List<String> result = new ArrayList<>(keywords.length);
        for (int i = 0; i < keywords.length; i++) {
            try {
                // Each piece is trimmed before decoding, so whitespace around the stored pieces
                // does not reach the Base64 decoder.
                byte[] k = Base64Utils.decode(keywords[i].trim());
                result.add(new String(k, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    /**
     * 当前货币汇率的基础货币，未设置时使用默认货币
     */
    public String getExchangeBaseCurrency() {
        String code = prefs.getString("currency_exchange_rate_base", null);
        if (TextUtils.isEmpty(code)) {
            // With no base currency set, the currency code for the device locale is used instead;
            // nothing is written.
            return LocaleUtils2.getLocaleCurrencyCode(context);
        }

        return code;
    }

    public void setExchangeBaseCurrency(String currencyExchangeRateBase) {
        prefs.putString("currency_exchange_rate_base", currencyExchangeRateBase);
    }

    /**
     * 设置自定义的常用货币
     */
    public void setCommonCurrencyCodes(List<String> commonCurrencyCodes) {
        if (commonCurrencyCodes == null || commonCurrencyCodes.isEmpty()) {
            prefs.putString("common_currency_codes", null);
        } else {
            // Codes are joined as-is with commas and not encoded, so a code must not contain a
            // comma or it would split on read.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < commonCurrencyCodes.size(); i++) {
                sb.append(commonCurrencyCodes.get(i));
                if (i < commonCurrencyCodes.size() - 1) {
                    sb.append(",");
                }
            }
            prefs.putString("common_currency_codes", sb.toString());
        }
    }

    /**
     * 获得用户自定义的常用货币
     *
     * @param firstCurrencyCode 常用货币优先级设置，优先级高的放在前面
     */
    public List<String> getCommonCurrencyCodes(String firstCurrencyCode) {
        List<String> resultCodes;
        String commonCodeStr = prefs.getString("common_currency_codes", null);
        if (TextUtils.isEmpty(commonCodeStr)) {
            // Copied into a new ArrayList because the list from Arrays.asList is fixed-size and
            // cannot take the remove and add below.
            resultCodes = new ArrayList<>(Arrays.asList(Currencies.defaultCodes));
            if (!TextUtils.isEmpty(firstCurrencyCode)) {
                resultCodes.remove(firstCurrencyCode);
                resultCodes.add(0, firstCurrencyCode);
            }
            return resultCodes;
        }

        String[] codes = commonCodeStr.split(",");
        resultCodes = new ArrayList<>(Arrays.asList(codes));
        // Moves the preferred code to the front. For stored "USD,EUR,CNY" and firstCurrencyCode
        // "CNY", the result is [CNY, USD, EUR]. For "JPY", which is not in the list, it is
        // inserted, giving [JPY, USD, EUR, CNY].
        if (!TextUtils.isEmpty(firstCurrencyCode)) {
            resultCodes.remove(firstCurrencyCode);
            resultCodes.add(0, firstCurrencyCode);
        }
        return resultCodes;
    }

    /**
     * 统计二级类别
     */
    public boolean isUseSecondaryCategory() {
        return prefs.getBoolean("use_secondary_category", true);
    }

    public void setUseSecondaryCategory(boolean useSecondaryCategory) {
        prefs.putBoolean("use_secondary_category", useSecondaryCategory);
    }

    /**
     * 不允许备份的账本ID
     */
    public List<String> getNotAllowBackupAccountBookIds() {
        String accountBookIdsStr = prefs.getString("not_allow_backup_account_book_ids", null);
        // Returns null when nothing is stored.
        if (TextUtils.isEmpty(accountBookIdsStr)) {
            return null;
        }

        String[] accountBookIdArray = accountBookIdsStr.split(",");
        if (accountBookIdArray.length <= 0) {
            return null;
        }
        // Arrays.asList gives a fixed-size view, so callers cannot add ids to or remove ids from
        // the returned list.
        return Arrays.asList(accountBookIdArray);
    }

    public void setNotAllowBackupAccountBookIds(List<String> notAllowBackupAccountBookIds) {
        prefs.putString("not_allow_backup_account_book_ids", StringUtils.join(notAllowBackupAccountBookIds, ","));
    }

    /**
     * 本地备份设置
     */
    public LocalBackupConfig getLocalBackupConfig() {
        String localBackupSettingJson = prefs.getString("local_backup_setting", null);
        // Missing or unparsable text gives a fresh default config rather than null, so callers
        // need no null check.
        if (TextUtils.isEmpty(localBackupSettingJson)) {
            return new LocalBackupConfig();
        }

        try {
            return new LocalBackupConfig(localBackupSettingJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return new LocalBackupConfig();
        }
    }

    public void saveLocalBackupConfig(LocalBackupConfig localBackupSetting) {
        // The text from toString is what getLocalBackupConfig later passes to the
        // LocalBackupConfig String constructor; if that text cannot be parsed, reads fall back to
        // the default config.
        prefs.putString("local_backup_setting", localBackupSetting.toString());
    }

    /**
     * Webdav备份设置
     */
    public WebDavBackupConfig findById(String id) {
        // All WebDAV configs share one JSON object keyed by config id, each value being a config's
        // string form. optString gives "" for a missing id, which returns null here, as does a
        // parse failure.
        JSONObject settings = getWebdavBackupSettings();

        String settingStr = settings.optString(id);
        if (TextUtils.isEmpty(settingStr)) {
            return null;
        }
        try {
            return new WebDavBackupConfig(this, settingStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveWebdavBackupSetting(WebDavBackupConfig webDavBackupConfig) {
        JSONObject settings = getWebdavBackupSettings();
        try {
            // put replaces any existing entry with the same id, so saving an edited config
            // overwrites it rather than adding a second one.
            settings.put(webDavBackupConfig.getId(), webDavBackupConfig.toString());
            prefs.putString("webdav_backup_settings", settings.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void removeWebdavBackupSetting(String id) {
        JSONObject settings = getWebdavBackupSettings();
        // Removing an absent id changes nothing, but the object is written back anyway.
        settings.remove(id);
        prefs.putString("webdav_backup_settings", settings.toString());
    }

    public List<WebDavBackupConfig> getWebDavBackupConfigs() {
        JSONObject settings = getWebdavBackupSettings();
        // Returns null rather than an empty list when no configs are stored.
        if (settings.length() <= 0) {
            return null;
        }

        List<WebDavBackupConfig> result = new ArrayList<>();
        Iterator<String> iterator = settings.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String settingStr = settings.optString(key);
            try {
                result.add(new WebDavBackupConfig(this, settingStr));
            } catch (JSONException e) {
                // An entry that fails to parse is skipped, so one bad entry does not hide the
                // others.
                e.printStackTrace();
            }
        }

        return result;
    }

    private JSONObject getWebdavBackupSettings() {
        String webdavBackupSettingsStr = prefs.getString("webdav_backup_settings", null);
        // Missing or corrupt text gives an empty object; the next save then overwrites the corrupt
        // text with valid JSON.
        if (TextUtils.isEmpty(webdavBackupSettingsStr)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(webdavBackupSettingsStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * 从"very"上获得的用户信息
     */
    public Membership getMembership() {
        String veryUserStr = prefs.getString("user_very_info", null);
        if (TextUtils.isEmpty(veryUserStr)) {
            return null;
        }

        try {
            // The stored text goes through StringMirror.mirror before JSON parsing, just as
            // saveVeryUser applies mirror before storing. This returns null when nothing is stored
            // or parsing fails.
            JSONObject json = new JSONObject(new StringMirror().mirror(veryUserStr));
            return new Membership(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从"very"获得的用户等级
     */
    public int getMaxImageCount() {
        Membership membership = getMembership();
        if (membership == null) {
            // Without a membership record, no transaction images are allowed.
            return 0;
        }
        return membership.maxTransactionImageCount;
    }

    /**
     * 每日记账提醒时间
     */
    public ReminderTime getDailyReminder() {
        // The reminder is stored as an hour value and mapped back through ReminderTime.fromHour,
        // with the H20 hour as the default.
        return ReminderTime.fromHour(prefs.getInt("daily_reminder", ReminderTime.H20.hour));
    }

    public void setDailyReminder(ReminderTime dailyReminder) {
        prefs.putInt("daily_reminder", dailyReminder.hour);
    }

    /**
     * 上次发出提醒的时间
     */
    public long getLastNotifyRecordTime() {
        // Returns -1 until a reminder has been sent and recorded.
        return prefs.getLong("notify_last_record_time", -1);
    }

    public void setLastNotifyRecordTime(long lastNotifyRecordTime) {
        prefs.putLong("notify_last_record_time", lastNotifyRecordTime);
    }

    /**
     * 上次周报提醒时间
     */
    public long getLastWeekReportTime() {
        // Returns -1 until a weekly report reminder has been recorded.
        return prefs.getLong("notify_last_week_report_time", -1);
    }

    public void setLastWeekReportTime(long lastWeekReportTime) {
        prefs.putLong("notify_last_week_report_time", lastWeekReportTime);
    }

    /**
     * 保存用户的vip信息
     */
    public void saveVeryUser(Membership very) {
        // Clearing stores null and still posts the update event, so listeners also learn that the
        // membership is gone.
        if (very == null) {
            prefs.putString("user_very_info", null);
            EventBus.getInstance().postEvent("event.very.update");
            return;
        }
        try {
            String jsonStr = new StringMirror().mirror(very.toJson().toString());
            prefs.putString("user_very_info", jsonStr);
            // Posted only after the write, so listeners that call getMembership see the new
            // record. If toJson throws, nothing is stored and no event is posted.
            EventBus.getInstance().postEvent("event.very.update");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
