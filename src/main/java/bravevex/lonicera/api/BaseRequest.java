/*
 * Common base for the app's JSON requests. The constructor adds a gzip Accept-Encoding header and,
 * when the application instance exists, a User-Agent value and a device-info parameter. getBaseUrl
 * passes a fixed domain through ServerAddress.url, and getMethod defaults to 0. Subclasses supply
 * the path and may override the method code.
 */
package bravevex.lonicera.api;

import android.content.Context;

import bravevex.android.sdk.network.JsonRequest;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.DeviceInfo;
import bravevex.lonicera.util2.KeyboardUtils;

public abstract class BaseRequest<T> extends JsonRequest<T> {
    private static final String VERSION_CODE = "versionCode";

    private static final String DOMAIN = "https://service.bookkeeping.example:14909/app";

    public BaseRequest() {
        putHeader("Accept-Encoding", "gzip");

        // Without an application instance, the request is built with only the gzip header: no
        // User-Agent and no global_appContextInfo parameter.
        if (LoniceraApplication.getInstance() != null) {
            Context context = LoniceraApplication.getInstance();
            setHeaderValue(KeyboardUtils.getHeaderValue(context));
            DeviceInfo deviceInfo = new DeviceInfo(LoniceraApplication.getInstance());
            putParam("global_appContextInfo", deviceInfo.toJson());
        }
    }

    /**
     * The client identifier (package/version, system and device) goes in the User-Agent header.
     */
    private void setHeaderValue(String value) {
        putHeader("User-Agent", value);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddress.url(DOMAIN);
    }

    /**
     * The version code of client.
     *
     * @param code versionCode
     */
    public void setVersionCode(long code) {
        // The code is sent as decimal text, so 42 becomes "42".
        putParam(VERSION_CODE, String.valueOf(code));
    }

    @Override
    public int getMethod() {
        return 0;
    }
}
