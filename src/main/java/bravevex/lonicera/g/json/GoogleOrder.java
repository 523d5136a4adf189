/*
 * Carries a purchase's order id, raw JSON and signature, built either from a billing-library
 * object or from stored JSON. toJson serialises it back, so JsonCacheDao can keep it as an
 * "order_google" row keyed by orderId.
 */
package bravevex.lonicera.g.json;

import com.android.billingclient.api.k;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleOrder {
    public String orderId;

    public String originalJson;

    public String signature;

    /**
     * The three fields are copied from the a(), d() and e() accessors in that order, and none of
     * them is checked here.
     */
    public GoogleOrder(k purchase) {
        this.orderId = purchase.a();
        this.originalJson = purchase.d();
        this.signature = purchase.e();
    }

    /**
     * All three keys are required: a missing one throws JSONException, and getGoogleOrders catches
     * that to skip the row.
     */
    public GoogleOrder(JSONObject object) throws JSONException {
        this.orderId = object.getString("orderId");
        this.originalJson = object.getString("originalJson");
        this.signature = object.getString("signature");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("orderId", orderId);
        object.put("originalJson", originalJson);
        object.put("signature", signature);
        return object;
    }

}
