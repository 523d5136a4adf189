/*
 * Asks the server to create an Alipay order for one subscription id and returns the payInfo string
 * from the reply. setSubId fills the only parameter before sending. parseContent hands the HTTP
 * status and decoded body to parsePayInfo, where any unusable reply becomes null.
 */
package bravevex.lonicera.order;

import bravevex.lonicera.api.UserRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成支付宝订单
 */
public class AlipayOrderRequest extends UserRequest<String> {

    @Override
    public String getPath() {
        return "/order/orderByAlipay";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public String parseContent(int httpCode, Object content) throws JSONException {
        return parsePayInfo(httpCode, content);
    }

    /**
     * 解析订单
     *
     * @param httpCode 响应httpcode
     * @param content  响应正文
     * @return 订单
     * @throws JSONException json解析异常
     */
    public String parsePayInfo(int httpCode, Object content) throws JSONException {
        // A status other than 200, or a body that is not a JSONObject (null included), gives null
        // rather than an exception; for example, a 500 reply returns null.
        if (httpCode != 200 || !(content instanceof JSONObject)) {
            return null;
        }
        JSONObject resultJson = (JSONObject) content;
        if (!resultJson.has("payInfo")) {
            // A 200 object without payInfo also gives null, so callers cannot tell it apart from a
            // failed status.
            return null;
        }

        return resultJson.getString("payInfo");
    }

    public void setSubId(long subId) {
        // The long id is sent as decimal text, so 42 becomes "42".
        putParam("subId", String.valueOf(subId));
    }
}
