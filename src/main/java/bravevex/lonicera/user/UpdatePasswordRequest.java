/*
 * Resets a password at /user/updatePassword using an email, a verification code and the new
 * password, all set through the setters. It is a BaseRequest that inherits getMethod. The reply is
 * not read.
 */
package bravevex.lonicera.user;

import bravevex.lonicera.api.BaseRequest;

/**
 * 重置密码
 */
public class UpdatePasswordRequest extends BaseRequest<Void> {

    @Override
    public Void parseContent(int httpCode, Object content) {
        // parseResult ignores both arguments, so the result is null for every response.
        return parseResult(httpCode, content);
    }

    @Override
    public String getPath() {
        return "/user/updatePassword";
    }

    public void setEmail(String email) {
        putParam("email", email);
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

    public void setNewPassword(String newPassword) {
        putParam("newPassword", newPassword);
    }

    public void setVerifyCode(String verifyCode) {
        // The code is sent as the verifyCode string exactly as given.
        putParam("verifyCode", verifyCode);
    }
}
