/*
 * Posts a Google purchase result to /order/googleClientNotify as a user-level request, sending the
 * originalJson and signature strings set before dispatch. Its parse step ignores the reply.
 */
package bravevex.lonicera.order;

import bravevex.lonicera.api.UserRequest;

/**
 * Google支付结果通知请求
 */
public class GoogleNotifyRequest extends UserRequest<Void> {

    @Override
    public String getPath() {
        return "/order/googleClientNotify";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public Void parseContent(int httpCode, Object content) {
        // parseResult never reads httpCode or content, so every response maps to null.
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

    public void setOriginalJson(String originalJson) {
        putParam("originalJson", originalJson);
    }

    public void setSignature(String signature) {
        putParam("signature", signature);
    }
}
