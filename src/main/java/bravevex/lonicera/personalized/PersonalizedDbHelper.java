/*
 * Opens a versioned preferences store for personalization data, under either a fixed default name
 * or a name the caller supplies, such as the one from getDbName. Both lifecycle hooks are empty.
 */
package bravevex.lonicera.personalized;

import android.content.Context;

import bravevex.android.sdk.prefs.PrefsStore;
import bravevex.android.sdk.prefs.VersionedPrefsOpener;

public class PersonalizedDbHelper extends VersionedPrefsOpener {
    private static final String DB_NAME = "lonicera.personalized";
    /**
     * Passed to the opener along with the name; onUpgrade receives the old and new versions but
     * ignores them.
     */
    private static final int VERSION = 9;

    public PersonalizedDbHelper(Context context) {
        super(context, DB_NAME, VERSION);
    }

    public PersonalizedDbHelper(Context context, String prefsName) {
        super(context, prefsName, VERSION);
    }

    /**
     * Per-user store name: user 42 gives "42.personalized", for use with the two-argument
     * constructor.
     */
    public static String getDbName(long userId) {
        return userId + ".personalized";
    }

    @Override
    public void onCreate(PrefsStore db) {

    }

    @Override
    public void onUpgrade(PrefsStore db, int oldVersion, int newVersion) {

    }

}
