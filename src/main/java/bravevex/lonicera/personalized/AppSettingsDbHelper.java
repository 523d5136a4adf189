/*
 * Opens the shared app preference store named "lonicera" at version 9 as a single instance, and
 * wipes it on any version increase instead of migrating.
 */
package bravevex.lonicera.personalized;

import android.content.Context;

import bravevex.android.sdk.prefs.PrefsStore;
import bravevex.android.sdk.prefs.VersionedPrefsOpener;

/**
 * 用户偏好设置数据
 *
 */
public class AppSettingsDbHelper extends VersionedPrefsOpener {
    private static AppSettingsDbHelper instance;

    private AppSettingsDbHelper(Context context) {
        super(context, "lonicera", 9);
    }

    @Override
    public void onCreate(PrefsStore prefsStore) {
    }

    @Override
    public void onUpgrade(PrefsStore prefsStore, int oldVersion, int newVersion) {
        // Raising the version passed to super clears every key, so all AppSettings getters fall
        // back to their defaults.
        if (newVersion > oldVersion) {
            prefsStore.clear();
        }
    }

    public static synchronized AppSettingsDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettingsDbHelper(context);
        }
        return instance;
    }

}
