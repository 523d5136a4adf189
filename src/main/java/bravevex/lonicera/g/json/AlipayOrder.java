/*
 * Holds one Alipay payment record and converts it to and from a JSONObject, so that JsonCacheDao
 * can store it as the content of an "order_alipay" row keyed by orderId.
 */
package bravevex.lonicera.g.json;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayOrder {
    public String orderId;

    public String payResponse;

    public String sign;

    public String signType;

    public AlipayOrder(String orderId, String payResponse, String sign, String signType) {
        this.orderId = orderId;
        this.payResponse = payResponse;
        this.sign = sign;
        this.signType = signType;
    }

    /**
     * orderId, payResponse and sign are required, and a missing one throws JSONException. signType
     * is optional and reads back as an empty string when absent. A null signType is removed by put
     * in toJson, so it also comes back empty.
     */
    public AlipayOrder(JSONObject object) throws JSONException {
        this.orderId = object.getString("orderId");
        this.payResponse = object.getString("payResponse");
        this.sign = object.getString("sign");
        this.signType = object.optString("signType");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("orderId", orderId);
        object.put("payResponse", payResponse);
        object.put("sign", sign);
        object.put("signType", signType);
        return object;
    }
}
