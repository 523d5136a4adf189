/*
 * Binds a Weibo login, given as weiboId and weiboName, through a user-level request to
 * /user/bindWeibo, and returns the UserAccount found in the reply. The setters fill both
 * parameters before sending. parseContent delegates to parseUser, which checks status and body
 * type before ResponseParser.parseUser maps the fields.
 */
package bravevex.lonicera.user;

import bravevex.lonicera.api.ResponseParser;
import bravevex.lonicera.api.UserRequest;
import bravevex.lonicera.model.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定微博登录
 */
public class BindWeiboRequest extends UserRequest<UserAccount> {

    @Override
    public String getPath() {
        return "/user/bindWeibo";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public UserAccount parseContent(int httpCode, Object content) throws JSONException {
        return parseUser(httpCode, content);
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
        // Returns null unless the status is exactly 200 and the body is a JSONObject; for example,
        // 204 with no body gives null.
        if (httpCode != 200 || content == null || !(content instanceof JSONObject)) {
            return null;
        }

        // Parsing errors from ResponseParser surface as JSONException to the caller.
        return ResponseParser.parseUser((JSONObject) content);
    }

    public void setWeiboId(String weiboId) {
        putParam("weiboId", weiboId);
    }

    public void setWeiboName(String weiboName) {
        putParam("weiboName", weiboName);
    }
}
