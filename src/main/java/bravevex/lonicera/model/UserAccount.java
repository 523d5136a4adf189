/*
 * Holds a user's identity, linked social logins, login token and per-type item limits. The JSON
 * constructor fills every field from a JSONObject, while the empty constructor leaves all fields
 * at their defaults.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户账户信息
 */
public class UserAccount implements Serializable {
    public long userId;
    public String email;
    public String weixinId;
    public String qqId;
    public String googleId;
    public String weiboId;
    public String weixinName;
    public String qqName;
    public String googleName;
    public String weiboName;
    public int createTime;
    public int lastLoginTime;
    public int level;
    public String token;

    /**
     * Limits for transactions, accounts, budgets, bills, projects and categories, each read as a
     * required int.
     */
    public int maxTransactionCount;
    public int maxAccountCount;
    public int maxBudgetCount;
    public int maxBillCount;
    public int maxProjectCount;
    public int maxCategoryCount;


    public UserAccount() {
    }

    /**
     * id, email, the two time fields, level, token and all six max counts are read with get
     * methods and throw JSONException when missing. The linked-login ids and names use optString,
     * so absent keys do not fail.
     */
    public UserAccount(JSONObject json) throws JSONException {
        userId = json.getLong("id");
        email = json.getString("email");
        weixinId = json.optString("weixinId");
        qqId = json.optString("qqId");
        googleId = json.optString("googleId");
        weiboId = json.optString("weiboId");
        weixinName = json.optString("weixinName");
        qqName = json.optString("qqName");
        googleName = json.optString("googleName");
        weiboName = json.optString("weiboName");
        createTime = json.getInt("createTime");
        lastLoginTime = json.getInt("lastLoginTime");
        level = json.getInt("level");
        token = json.getString("token");

        maxTransactionCount = json.getInt("maxTransactionCount");
        maxAccountCount = json.getInt("maxAccountCount");
        maxBudgetCount = json.getInt("maxBudgetCount");
        maxBillCount = json.getInt("maxBillCount");
        maxProjectCount = json.getInt("maxProjectCount");
        maxCategoryCount = json.getInt("maxCategoryCount");
    }
}
