/*
 * Reports, through a user-level request to /order/weixinClientNotify, that the WeChat payment for
 * an order id finished on the client. The reply is not parsed.
 */
package bravevex.lonicera.order;

import bravevex.lonicera.api.UserRequest;

/**
 * 微信支付结果通知请求
 */
public class WeixinNotifyRequest extends UserRequest<Void> {

    @Override
    public String getPath() {
        return "/order/weixinClientNotify";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public Void parseContent(int httpCode, Object content) {
        // The result is null for every status and body.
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

    public void setOrderId(long orderId) {
        // The order id goes out as decimal text, so 1001 is sent as "1001".
        putParam("orderId", String.valueOf(orderId));
    }
}
