/*
 * Keeps the settings of one WebDAV backup target in a JSONObject and hands the whole object to the
 * SyncSettings listener after every setter. The listener-only constructor assigns a new id and
 * saves immediately, while the loading constructor parses without saving. Both loading and
 * toString pass the text through StringMirror.mirror. Getters return defaults for absent keys: a
 * three-day interval, five retained backups, -1 for no previous backup, and empty strings for
 * name, server, path and credentials.
 */
package bravevex.lonicera.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.personalized.SyncSettings;
import bravevex.lonicera.util2.IdGenerator;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账本WebDav备份设置项
 */
public class WebDavBackupConfig {

    private static final int defaultIntervalDays = IntervalDays.THREE.days;
    private static final int defaultRetainCount = RetainCount.FIVE.count;
    private final SyncSettings listener;
    private final JSONObject json;

    /**
     * The id is put before the first save, so the listener receives a config that already has an
     * id; if put fails, the save is skipped as well.
     */
    public WebDavBackupConfig(SyncSettings listener) {
        this.listener = listener;
        this.json = new JSONObject();
        try {
            json.put("id", IdGenerator.generateId());
            listener.saveWebdavBackupSetting(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public WebDavBackupConfig(SyncSettings listener, String json) throws JSONException {
        this.listener = listener;
        // The incoming text is passed through StringMirror.mirror before parsing, and a
        // JSONException from the parse propagates to the caller.
        this.json = new JSONObject(new StringMirror().mirror(json));
    }

    /**
     * The default cache path ends in this config's id, so configs of the same user get separate
     * folders when their ids differ.
     */
    private String defaultLocalCachePath(Context context, long userId) {
        return new File(KeyboardUtils.getStorageDir(context), "/youbohe/backup/" + StringUtils.lastDigits(userId, 10) + "/webdav/" + getId()).getAbsolutePath();
    }

    public String getLocalCachePath(Context context, long userId) {
        return this.json.optString("localCachePath", defaultLocalCachePath(context, userId));
    }

    /**
     * Removal goes through the listener by id; the in-memory JSON is left unchanged.
     */
    public void delete() {
        listener.removeWebdavBackupSetting(getId());
    }

    /**
     * Like every setter here, the value is stored and the full config is saved through the
     * listener at once; a JSONException skips the save and is only logged.
     */
    public void setIntervalDays(int days) {
        try {
            this.json.put("intervalDays", days);
            listener.saveWebdavBackupSetting(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLastBackupTime(long lastBackupTime) {
        try {
            this.json.put("lastBackupTime", lastBackupTime);
            listener.saveWebdavBackupSetting(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setName(String name) {
        try {
            this.json.put("name", name);
            listener.saveWebdavBackupSetting(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAutoBackup(boolean autoBackup) {
        try {
            this.json.put("autoBackup", autoBackup);
            listener.saveWebdavBackupSetting(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a present, valid StatInfo from the given database in addition to the stored
     * autoBackup flag, which defaults to false.
     */
    public boolean isAutoBackupEnabled(SQLiteDatabase database) {
        StatInfo statInfo = JsonCacheDao.getStat(database);
        if (statInfo == null) {
            return false;
        }
        if (!statInfo.isValid) {
            return false;
        }
        return this.json.optBoolean("autoBackup", false);
    }

    /**
     * Empty string when the JSON has no id, as for loaded text that lacks one.
     */
    public String getId() {
        return this.json.optString("id");
    }

    public void setRetainAutoBackupCount(int count) {
        try {
            json.put("retainAutoBackupCount", count);
            listener.saveWebdavBackupSetting(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setServerUrl(String serverUrl) {
        try {
            this.json.put("serverUrl", serverUrl);
            listener.saveWebdavBackupSetting(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return this.json.optString("name");
    }

    public void setRootPath(String rootPath) {
        try {
            this.json.put("rootPath", rootPath);
            listener.saveWebdavBackupSetting(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getServerUrl() {
        return this.json.optString("serverUrl");
    }

    public void setUsername(String username) {
        try {
            this.json.put("username", username);
            listener.saveWebdavBackupSetting(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getRootPath() {
        return this.json.optString("rootPath");
    }

    public void setPassword(String password) {
        try {
            this.json.put("password", password);
            listener.saveWebdavBackupSetting(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUsername() {
        return this.json.optString("username");
    }

    public String getPassword() {
        return this.json.optString("password");
    }

    public int getIntervalDays() {
        return this.json.optInt("intervalDays", defaultIntervalDays);
    }

    public long getLastBackupTime() {
        return this.json.optLong("lastBackupTime", -1L);
    }

    public int getRetainAutoBackupCount() {
        return json.optInt("retainAutoBackupCount", defaultRetainCount);
    }

    @Override
    public String toString() {
        // Returns the JSON text after StringMirror.mirror, the same call the loading constructor
        // applies to its input.
        return new StringMirror().mirror(this.json.toString());
    }
}
