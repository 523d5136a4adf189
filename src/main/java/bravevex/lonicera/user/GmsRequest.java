/*
 * Queries /user/gms for the Android platform through a user-level request and returns the nested
 * mlt object of the reply as raw JSON. The constructor sets the only parameter, so the request can
 * be sent as built.
 */
package bravevex.lonicera.user;

import bravevex.lonicera.AppConfig;
import bravevex.lonicera.api.UserRequest;

import org.json.JSONObject;

/**
 * gms查询请求
 */
public class GmsRequest extends UserRequest<JSONObject> {

    public GmsRequest() {
        putParam("platform", String.valueOf(AppConfig.AppPlatform.ANDROID));
    }

    @Override
    public String getPath() {
        return "/user/gms";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public JSONObject parseContent(int httpCode, Object content) {
        return parseMlt(httpCode, content);
    }

    /**
     * 解析结果
     *
     * @param httpCode 响应http code
     * @param content  响应正文
     * @return 解析Mlt对象
     */
    public JSONObject parseMlt(int httpCode, Object content) {
        // A non-200 status or a non-object body gives null.
        if (httpCode != 200 || !(content instanceof JSONObject)) {
            return null;
        }
        // optJSONObject returns null when mlt is absent or not an object, so this parser throws
        // nothing.
        return ((JSONObject) content).optJSONObject("mlt");
    }
}
