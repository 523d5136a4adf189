/*
 * Request built directly on the network SDK's Request, with its whole address in getBaseUrl and a
 * null path, that reads a download url from the raw response. parseDownloadUrl returns null unless
 * the code is 200, the body is non-empty, the body's own code field is 200 and a value object is
 * present; it then returns that object's downloadUrl.
 */
package bravevex.lonicera.version;

import java.io.UnsupportedEncodingException;

import bravevex.android.sdk.network.Request;
import bravevex.lonicera.util2.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MeizuDownloadRequest extends Request {

    @Override
    public Object parseResponse(int code, byte[] data) throws UnsupportedEncodingException, JSONException {
        return parseDownloadUrl(code, data);
    }

    @Override
    public String getBaseUrl() {
        return bravevex.lonicera.api.ServerAddress.url("https://app.meizu.com/apps/public/download.json?app_id=YOUR_APP_ID");
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public int getMethod() {
        return 0;
    }

    public String parseDownloadUrl(int code, byte[] data) throws UnsupportedEncodingException, JSONException {
        if (code != 200 || data == null || data.length <= 0) {
            return null;
        }

        String content = new String(data, "utf-8");
        // Body text that is not valid JSON throws JSONException rather than returning null.
        JSONObject jobj = new JSONObject(content);
        int retCode = JsonUtils.getJsonInt(jobj, "code");
        if (retCode != 200) {
            return null;
        }

        JSONObject value = JsonUtils.getJsonObject(jobj, "value");
        if (value == null) {
            return null;
        }
        String downloadUrl = JsonUtils.getJsonString(value, "downloadUrl");

        return downloadUrl;
    }
}
