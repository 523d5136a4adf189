/*
 * Holds a user's membership state and converts it to and from JSON. The constructor and toJson use
 * the same keys, so toJson output can be read back by the constructor.
 */
package bravevex.lonicera.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员信息
 */
public class Membership {
    public long membershipId;
    public long userId;

    public PlatformType platform;

    public boolean permanent;
    public boolean valid;
    public long expiredTime;

    public long createTime;
    public long updateTime;
    public int maxTransactionImageCount;

    /**
     * Every key except maxTransactionImageCount is required, and a missing one throws
     * JSONException. maxTransactionImageCount defaults to 3 when absent. platform is decoded
     * through PlatformType.fromCode, and toJson writes it back as its code.
     */
    public Membership(JSONObject json) throws JSONException {
        membershipId = json.getLong("id");
        userId = json.getLong("userId");
        platform = PlatformType.fromCode(json.getInt("platform"));
        valid = json.getBoolean("isValid");
        expiredTime = json.getLong("expired");
        permanent = json.getBoolean("isPermanent");
        createTime = json.getLong("createTime");
        updateTime = json.getLong("updateTime");
        maxTransactionImageCount = json.optInt("maxTransactionImageCount", 3);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", membershipId);
        json.put("userId", userId);
        json.put("platform", platform.code);
        json.put("isPermanent", permanent);
        json.put("isValid", valid);
        json.put("expired", expiredTime);
        json.put("createTime", createTime);
        json.put("updateTime", updateTime);
        json.put("maxTransactionImageCount", maxTransactionImageCount);
        return json;
    }
}
