/*
 * Fetches the subscription products offered to the Android platform across all channels, turning
 * each JSON entry of the reply into a ProductInfo. The constructor fills the fixed platform and
 * channel parameters, so a new instance can be sent without further setup. parseContent passes the
 * status and body to parseSubscriptions, which returns null for any reply it cannot use.
 */
package bravevex.lonicera.order;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.AppConfig;
import bravevex.lonicera.api.BaseRequest;
import bravevex.lonicera.model.ProductInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取订阅条目
 */
public class GetSubscriptionsRequest extends BaseRequest<List<ProductInfo>> {

    public GetSubscriptionsRequest() {
        // The platform value is the String.valueOf text of the ANDROID constant, whatever
        // AppConfig defines it to be.
        putParam("platform", String.valueOf(AppConfig.AppPlatform.ANDROID));
        putParam("channel", "ALL");
    }

    @Override
    public String getPath() {
        return "/subscription/getSubscriptions";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public List<ProductInfo> parseContent(int httpCode, Object content) throws JSONException {
        return parseSubscriptions(httpCode, content);
    }

    /**
     * 解析订阅条目
     *
     * @param httpCode 响应httpcode
     * @param content  响应正文
     * @return 订阅条目列表
     * @throws JSONException json解析异常
     */
    public List<ProductInfo> parseSubscriptions(int httpCode, Object content) throws JSONException {
        // Non-200 status or a body that is not a JSONObject (null included) gives null.
        if (httpCode != 200 || !(content instanceof JSONObject)) {
            return null;
        }
        JSONObject resultJson = (JSONObject) content;
        if (!resultJson.has("subscriptions")) {
            // A missing subscriptions key also gives null, while a present but empty array gives
            // an empty list.
            return null;
        }

        JSONArray subscriptionsJson = resultJson.getJSONArray("subscriptions");
        List<ProductInfo> itemList = new ArrayList<ProductInfo>();
        // Entries are converted in array order, so [{...},{...}] yields a two-element list; an
        // element that is not a JSON object makes getJSONObject throw JSONException and no partial
        // list is returned.
        for (int i = 0; i < subscriptionsJson.length(); i++) {
            JSONObject itemJson = subscriptionsJson.getJSONObject(i);
            itemList.add(ProductInfo.fromJson(itemJson));
        }
        return itemList;
    }
}
