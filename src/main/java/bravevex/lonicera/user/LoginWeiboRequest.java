/*
 * Signs in with a Weibo id through /user/loginFromWeibo and returns the UserAccount from the
 * reply. It extends BaseRequest. weiboId, nickname and avatarId come from the setters.
 * parseContent forwards to parseUser, which screens status and body before
 * ResponseParser.parseUser maps the account fields.
 */
package bravevex.lonicera.user;

import bravevex.lonicera.api.BaseRequest;
import bravevex.lonicera.api.ResponseParser;
import bravevex.lonicera.model.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博登录
 */
public class LoginWeiboRequest extends BaseRequest<UserAccount> {

    @Override
    public UserAccount parseContent(int httpCode, Object content) throws JSONException {
        return parseUser(httpCode, content);
    }

    @Override
    public String getPath() {
        return "/user/loginFromWeibo";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    public void setWeiboId(String weiboId) {
        putParam("weiboId", weiboId);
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
        // A status other than 200, or a null or non-object body, gives null; e.g. status 200 with
        // a JSONArray body still returns null.
        if (httpCode != 200 || content == null || !(content instanceof JSONObject)) {
            return null;
        }

        // JSONException from the shared parser is not caught and reaches the caller.
        return ResponseParser.parseUser((JSONObject) content);
    }

    public void setNickname(String nickname) {
        putParam("nickname", nickname);
    }

    public void setAvatarId(String id) {
        putParam("avatarId", id);
    }
}
