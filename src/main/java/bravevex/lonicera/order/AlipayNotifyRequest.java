/*
 * Sends the Alipay client payment result to /order/alipayClientNotify as a user-level request. The
 * payResponse, sign and sign_type parameters are set through the setters before dispatch. The
 * reply is never read.
 */
package bravevex.lonicera.order;

import bravevex.lonicera.api.UserRequest;

/**
 * 支付宝支付结果通知请求
 */
public class AlipayNotifyRequest extends UserRequest<Void> {

    @Override
    public String getPath() {
        return "/order/alipayClientNotify";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public Void parseContent(int httpCode, Object content) {
        // Delegates to parseResult, which ignores both arguments, so every response gives null.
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

    public void setPayResponse(String payResponse) {
        putParam("payResponse", payResponse);
    }

    public void setSign(String sign) {
        putParam("sign", sign);
    }

    public void setSignType(String signType) {
        // The key is sign_type with an underscore, unlike the camelCase keys of the other two
        // setters.
        putParam("sign_type", signType);
    }
}
