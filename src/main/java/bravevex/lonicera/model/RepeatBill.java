/*
 * Holds a repeating bill's id, name, amount, start time and repeat type, either filled in directly
 * or read from JSON.
 */
package bravevex.lonicera.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定期账单
 */
public class RepeatBill {
    public long id;
    //名称
    public String name;
    //金额
    public double amount;
    //开始时间
    public int startTime;
    //重复类型
    public int repeatType;

    public RepeatBill() {
    }

    /**
     * All five keys are required; a missing or mistyped one throws JSONException.
     */
    public RepeatBill(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.getString("name");
        amount = json.getDouble("amount");
        startTime = json.getInt("startTime");
        repeatType = json.getInt("repeatType");
    }
}
