/*
 * Version-check request on its own base url, built on BaseRequest rather than UserRequest:
 * setVersionCode and setAppId send decimal parameters, and parseVersion turns a 200 response whose
 * data is a JSONObject into a VersionInfo through ResponseParser, returning null otherwise.
 */
package bravevex.lonicera.version;

import bravevex.lonicera.api.BaseRequest;
import bravevex.lonicera.api.ResponseParser;
import bravevex.lonicera.versionupdate.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionRequest extends BaseRequest<VersionInfo> {

    @Override
    public VersionInfo parseContent(int code, Object data) throws JSONException {
        return parseVersion(code, data);
    }

    @Override
    public String getPath() {
        return "/version/checkout";
    }

    @Override
    public String getBaseUrl() {
        return bravevex.lonicera.api.ServerAddress.url("https://update.example:14909/version");
    }

    /**
     * Declared by a superclass; here it sends the code as the versionCode parameter.
     */
    @Override
    public void setVersionCode(long versionCode) {
        putParam("versionCode", String.valueOf(versionCode));
    }

    public void setAppId(long appId) {
        putParam("appId", String.valueOf(appId));
    }

    public VersionInfo parseVersion(int code, Object data) throws JSONException {
        if (code != 200) {
            return null;
        }
        if (data == null || !(data instanceof JSONObject)) {
            return null;
        }

        VersionInfo versionInfo = ResponseParser.parseAppVersion((JSONObject) data);

        return versionInfo;
    }



}
