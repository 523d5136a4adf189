/*
 * Keeps local backup settings in a JSONObject that can be serialised through toString and rebuilt
 * through the String constructor. Getters fall back to defaults when a key is absent: a three-day
 * interval, five retained automatic backups, -1 for no previous backup, and a path under the
 * storage directory. Setters only change the in-memory JSON and log a JSONException instead of
 * throwing. Automatic backup counts as enabled only when the stored flag is true and the StatInfo
 * read from the given database is present and valid.
 */
package bravevex.lonicera.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账本本地备份设置项
 */
public class LocalBackupConfig {

    private static final int defaultIntervalDays = IntervalDays.THREE.days;
    private static final int defaultRetainCount = RetainCount.FIVE.count;

    private final JSONObject json;

    public LocalBackupConfig() {
        this.json = new JSONObject();
    }

    /**
     * Invalid JSON makes the constructor throw rather than fall back to defaults.
     */
    public LocalBackupConfig(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /**
     * Builds storage dir + /youbohe/backup/ + StringUtils.lastDigits(userId, 10) + /local, so the
     * default folder is keyed by user.
     */
    private static String defaultBackupPath(Context context, long userId) {
        return new File(KeyboardUtils.getStorageDir(context), "/youbohe/backup/"
                + StringUtils.lastDigits(userId, 10) + "/local").getAbsolutePath();
    }

    public int getIntervalDays() {
        return this.json.optInt("intervalDays", defaultIntervalDays);
    }

    public String getBackupPath(Context context, long userId) {
        // The default path is computed on every call, even when backupPath is set, because it is
        // passed as the optString fallback.
        return this.json.optString("backupPath", defaultBackupPath(context, userId));
    }

    public void setIntervalDays(int days) {
        try {
            this.json.put("intervalDays", days);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLastBackupTime(long lastBackupTime) {
        try {
            this.json.put("lastBackupTime", lastBackupTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setBackupPath(String backupPath) {
        try {
            this.json.put("backupPath", backupPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAutoBackup(boolean autoBackup) {
        try {
            this.json.put("autoBackup", autoBackup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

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

    public long getLastBackupTime() {
        return this.json.optLong("lastBackupTime", -1L);
    }

    public void setRetainAutoBackupCount(int count) {
        try {
            json.put("retainAutoBackupCount", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getRetainAutoBackupCount() {
        return json.optInt("retainAutoBackupCount", defaultRetainCount);
    }

    @Override
    public String toString() {
        return this.json.toString();
    }
}
