/*
 * Signs in with an email and password at /user/login and returns the parsed UserAccount. It
 * extends BaseRequest without overriding getMethod, so the method code is inherited. It also
 * overrides setVersionCode to send the version under its own key. parseContent goes through
 * parseUser to ResponseParser.parseUser.
 */
package bravevex.lonicera.user;

import bravevex.lonicera.api.BaseRequest;
import bravevex.lonicera.api.ResponseParser;
import bravevex.lonicera.model.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱登录
 */
public class LoginRequest extends BaseRequest<UserAccount> {

    @Override
    public UserAccount parseContent(int httpCode, Object content) throws JSONException {
        return parseUser(httpCode, content);
    }

    @Override
    public String getPath() {
        return "/user/login";
    }

    public void setEmail(String email) {
        putParam("email", email);
    }

    /**
     * 解析用户
     *
     * @param httpCode 响应http code
     * @param content  响应正文
     * @return 用户，如果解析失败，返回null
     * @throws JSONException json解析异常
     */
    public UserAccount parseUser(int httpCode, Object content) throws JSONException {
        // Returns null unless the status is 200 and the body is a JSONObject; a 401 reply, for
        // instance, gives null.
        if (httpCode != 200 || content == null || !(content instanceof JSONObject)) {
            return null;
        }

        return ResponseParser.parseUser((JSONObject) content);
    }

    @Override
    public void setVersionCode(long versionCode) {
        putParam("versionCode", String.valueOf(versionCode));
    }

    public void setPassword(String password) {
        putParam("password", password);
    }
}
