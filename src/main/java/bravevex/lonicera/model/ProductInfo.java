/*
 * Product record parsed from a JSON object by fromJson, which fills each field in one pass and
 * converts the numeric dateUnit, status and platform codes into their enum types. ProductStatus
 * maps codes 1 to 3 to ON, OFF and DELETED and rejects any other code.
 */
package bravevex.lonicera.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {

    /**
     * Every key except channel is required: a missing or mistyped one makes its getter throw
     * JSONException, and an unknown status code throws IllegalArgumentException, so no partly
     * filled object comes back.
     */
    public static ProductInfo fromJson(JSONObject jsonObj) throws JSONException {
        ProductInfo productInfo = new ProductInfo();
        productInfo.id = jsonObj.getLong("id");
        productInfo.outerId = jsonObj.getLong("outerId");
        // The JSON keys cname and ename feed chineseName and englishName.
        productInfo.chineseName = jsonObj.getString("cname");
        productInfo.englishName = jsonObj.getString("ename");
        productInfo.dateCount = jsonObj.getInt("dateCount");
        productInfo.dateUnit = DateUnit.fromValue(jsonObj.getInt("dateUnit"));
        productInfo.duration = jsonObj.getLong("duration");
        productInfo.permanent = jsonObj.getBoolean("isPermanent");
        productInfo.currencyCode = jsonObj.getString("currencyCode");
        productInfo.price = jsonObj.getDouble("price");
        productInfo.hasDiscount = jsonObj.getBoolean("hasDiscount");
        productInfo.discountPrice = jsonObj.getDouble("discountPrice");
        productInfo.displayLevel = jsonObj.getInt("displayLevel");
        productInfo.status = ProductStatus.fromValue(jsonObj.getInt("status"));
        productInfo.platform = PlatformType.fromCode(jsonObj.getInt("platform"));
        // optString yields an empty string rather than throwing when channel is absent.
        productInfo.channel = jsonObj.optString("channel");
        productInfo.createTime = jsonObj.getLong("createTime");
        productInfo.updateTime = jsonObj.getLong("updateTime");
        return productInfo;
    }

    public enum ProductStatus {

        ON(1),

        OFF(2),

        DELETED(3);

        public final int value;

        ProductStatus(int value) {
            this.value = value;
        }

        public static ProductStatus fromValue(int value) {
            switch (value) {
                case 1:
                    return ON;
                case 2:
                    return OFF;
                case 3:
                    return DELETED;
                default:
                    throw new IllegalArgumentException("unknown value:" + value);
            }
        }
    }

    public long id;

    public long outerId;

    public String chineseName;

    public String englishName;

    public int dateCount;

    public DateUnit dateUnit;

    public long duration;

    public boolean permanent;

    public String currencyCode;

    public double price;

    public boolean hasDiscount;

    public double discountPrice;

    public int displayLevel;

    public ProductStatus status;

    public PlatformType platform;

    public String channel;

    public long createTime;

    public long updateTime;

}
