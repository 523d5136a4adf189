/*
 * Wraps one private SharedPreferences file, named when the store is built. Reads pass straight
 * through and return the caller's default when a key is absent. Each write, remove or clear opens
 * its own editor and commits it before returning. getUserVersion and setUserVersion keep a version
 * number under a fixed int key, which VersionedPrefsOpener uses to decide between creating,
 * upgrading and downgrading.
 */
package bravevex.android.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 键值对存储
 */
public class PrefsStore {

    //提供读写操作的SharedPreferences对象
    private SharedPreferences prefs;

    //SharedPreferences名
    private final String name;

    public PrefsStore(Context context, String name) {
        this.name = name;
        // MODE_PRIVATE keeps the file readable only by this app; the same name always maps to the
        // same underlying file.
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /////////////////////////////////////////////////////////////////////////
    ////////////////////////////读取方法
    /////////////////////////////////////////////////////////////////////////

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * 清除所有key值对
     */
    public void clear() {
        Editor editor = prefs.edit();
        editor.clear();
        // commit writes synchronously on the calling thread; its boolean result is ignored, so a
        // failed write goes unreported.
        editor.commit();
    }

    /**
     * 移除某key的值
     */
    public void remove(String key) {
        Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * 偏好设置的版本号保存在user_version键中
     */
    public int getUserVersion() {
        // A missing key reads as 0, which VersionedPrefsOpener takes to mean the store has never
        // been versioned.
        return getInt("user_version", 0);
    }

    public void setUserVersion(int version) {
        putInt("user_version", version);
    }

    /////////////////////////////////////////////////////////////////////////
    ////////////////////////////写入方法
    /////////////////////////////////////////////////////////////////////////

    public void putInt(String key, int val) {
        Editor editor = prefs.edit();
        editor.putInt(key, val);
        // Every put commits alone, so writing several keys costs one disk write each and they are
        // not applied atomically as a group.
        editor.commit();
    }

    public void putLong(String key, long val) {
        Editor editor = prefs.edit();
        editor.putLong(key, val);
        editor.commit();
    }

    public void putBoolean(String key, boolean val) {
        Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    public void putString(String key, String val) {
        Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.commit();
    }

}
