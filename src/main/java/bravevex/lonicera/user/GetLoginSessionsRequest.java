/*
 * Lists login sessions through a user-level request to /user/getLoginSessions, building one
 * LoginSession per entry of the reply's loginSessions array. No parameters are set here.
 * parseContent delegates to parseLoginSessions, whose null result means a non-200 status, a body
 * that is not a JSON object, or a missing array key.
 */
package bravevex.lonicera.user;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.api.UserRequest;
import bravevex.lonicera.model.LoginSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取登录会话列表
 */
public class GetLoginSessionsRequest extends UserRequest<List<LoginSession>> {

    @Override
    public String getPath() {
        return "/user/getLoginSessions";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public List<LoginSession> parseContent(int httpCode, Object content) throws JSONException {
        return parseLoginSessions(httpCode, content);
    }

    /**
     * 解析登录会话
     *
     * @param httpCode 响应httpcode
     * @param content  响应正文
     * @return 登录会话列表
     * @throws JSONException json解析异常
     */
    public List<LoginSession> parseLoginSessions(int httpCode, Object content) throws JSONException {
        // Null or non-object content fails the instanceof test and returns null, as does any
        // status other than 200.
        if (httpCode != 200 || !(content instanceof JSONObject)) {
            return null;
        }
        JSONObject resultJson = (JSONObject) content;
        if (!resultJson.has("loginSessions")) {
            // A missing key gives null, while an empty array later gives an empty list.
            return null;
        }

        JSONArray loginSessionsJson = resultJson.getJSONArray("loginSessions");
        List<LoginSession> itemList = new ArrayList<LoginSession>();
        // Sessions keep the server's array order; an element that is not a JSON object makes
        // getJSONObject throw, so no partial list is returned. Example: three objects yield a list
        // of three.
        for (int i = 0; i < loginSessionsJson.length(); i++) {
            JSONObject itemJson = loginSessionsJson.getJSONObject(i);
            itemList.add(new LoginSession(itemJson));
        }
        return itemList;
    }
}
