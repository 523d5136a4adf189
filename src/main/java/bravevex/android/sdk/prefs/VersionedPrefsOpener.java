/*
 * Opens a PrefsStore once and brings its stored version in line with the target version given at
 * construction, in the manner of a SQLite open helper. A stored 0 calls onCreate, a lower number
 * calls onUpgrade and a higher number calls onDowngrade, which throws by default. The target is
 * then written back. The store is cached and open is synchronized, so the hooks run at most once
 * per opener, and concurrent callers get the same instance.
 */
package bravevex.android.sdk.prefs;

import android.content.Context;

/**
 * 可进行版本控制的偏好设置扩展基类
 */
public abstract class VersionedPrefsOpener {

    private final String name;
    private final int version;
    private final Context context;
    private PrefsStore cached = null;

    public VersionedPrefsOpener(Context context, String name, int version) {
        // 0 is what getUserVersion returns for an unversioned store, so real versions must start
        // at 1.
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }

        this.context = context;
        this.name = name;
        this.version = version;
    }

    public synchronized PrefsStore open() {
        if (cached != null) {
            return cached;
        }

        final PrefsStore prefsStore = new PrefsStore(context, name);
        final int existingVersion = prefsStore.getUserVersion();//得到当前的版本

        // Example: stored 2, target 3 gives onUpgrade(store, 2, 3), after which 3 is stored. If a
        // hook throws, the version is not written and nothing is cached, so the next open runs the
        // hook again.
        if (existingVersion != version) {//如果当前版本与目标版本不一致，需要创建、升级或降级
            if (existingVersion == 0) {
                onCreate(prefsStore);
            } else if (existingVersion > version) {//需要降级
                onDowngrade(prefsStore, existingVersion, version);
            } else if (existingVersion < version) {//需要升级
                onUpgrade(prefsStore, existingVersion, version);
            }
            // The version is written only after the hook returns, so a hook sees the old number
            // when it reads it.
            prefsStore.setUserVersion(version);
        }

        cached = prefsStore;
        return prefsStore;
    }

    public abstract void onCreate(PrefsStore prefsStore);

    public abstract void onUpgrade(PrefsStore prefsStore, int oldVersion, int newVersion);

    /**
     * 默认，不处理降级操作，直接抛异常
     */
    public void onDowngrade(PrefsStore prefsStore, int oldVersion, int newVersion) {
        // Because this throws before setUserVersion, the stored higher version is left unchanged.
        throw new IllegalArgumentException("Can't downgrade prefs from version "
                + oldVersion + " to " + newVersion);
    }
}
