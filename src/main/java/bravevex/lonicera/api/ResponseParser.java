/*
 * Static helpers that pull optional sections out of a response object. Each returns null when its
 * key is absent, and otherwise wraps the nested object in a VersionInfo or a UserAccount.
 */
package bravevex.lonicera.api;

import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.versionupdate.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    private static final String APP_VERSION = "appVersion";
    private static final String USER = "user";

    public static VersionInfo parseAppVersion(JSONObject responseJson) throws JSONException {
        // getJSONObject throws JSONException when the key holds something other than an object. A
        // present but malformed section therefore fails instead of returning null.
        return !responseJson.has(APP_VERSION) ? null
                : new VersionInfo(responseJson.getJSONObject(APP_VERSION));
    }

    public static UserAccount parseUser(JSONObject responseJson) throws JSONException {
        return !responseJson.has(USER) ? null : new UserAccount(responseJson.getJSONObject(USER));
    }

}
