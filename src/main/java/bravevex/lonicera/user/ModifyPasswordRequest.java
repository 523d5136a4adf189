/*
 * Changes the password through a user-level request to /user/modifyPassword, sending the old and
 * new values set by the two setters. The parse step reads nothing from the reply.
 */
package bravevex.lonicera.user;

import bravevex.lonicera.api.UserRequest;

/**
 * 修改密码
 */
public class ModifyPasswordRequest extends UserRequest<Void> {

    @Override
    public String getPath() {
        return "/user/modifyPassword";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public Void parseContent(int httpCode, Object content) {
        // parseResult never looks at httpCode or content, so the result is null for any response.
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

    public void setOldPassword(String oldPassword) {
        putParam("oldPassword", oldPassword);
    }

    public void setNewPassword(String newPassword) {
        putParam("newPassword", newPassword);
    }
}
