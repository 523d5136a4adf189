/*
 * Ends one login session, named by the logout token, through a user-level request to
 * /user/logoutSession. The reply is not read.
 */
package bravevex.lonicera.user;

import bravevex.lonicera.api.UserRequest;

/**
 * 登出某个session
 */
public class LogoutSessionRequest extends UserRequest<Void> {

    @Override
    public String getPath() {
        return "/user/logoutSession";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public Void parseContent(int httpCode, Object content) {
        // parseResult ignores its arguments, so every reply yields null.
        return parseResult(httpCode, content);
    }

    /**
     * 解析结果
     *
     * @param httpCode 响应http code
     * @param content  响应正文
     * @return 总是返回null
     */
    public Void parseResult(int httpCode, Object content) {
        return null;
    }

    public void setLogoutToken(String logoutToken) {
        // The token is sent as given under the logoutToken key.
        putParam("logoutToken", logoutToken);
    }
}
