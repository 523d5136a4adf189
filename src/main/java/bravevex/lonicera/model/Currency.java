/*
 * A currency with display names, symbol, rate and selection state, converted to and from JSON
 * under the keys `icon`, `code`, `cname`, `ename`, `symbol`, `rate`, `value` and `selected`.
 * Identity depends on `code` alone. `starred` and `reversed` are not part of the JSON, so they are
 * false after a round trip.
 */
package bravevex.lonicera.model;

import android.content.Context;

import java.io.Serializable;

import bravevex.lonicera.util2.LocaleUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 货币
 */
public class Currency implements Serializable {

    /**
     * 图标
     */
    public int icon;

    /**
     * 作为id的编码，如：CNY
     */
    public String code;

    /**
     * 中文名称
     */
    public String chineseName;

    /**
     * 英文名称
     */
    public String englishName;

    /**
     * 货币符号，如：¥
     */
    public String symbol;

    /**
     * 汇率
     */
    public double rate;

    public double value;

    /**
     * 是否已选择
     */
    public boolean selected;

    public boolean starred;
    public boolean reversed;

    public Currency() {
    }

    /**
     * The two names use `optString`, so a missing name becomes an empty string instead of
     * throwing. Every other key is required.
     */
    public Currency(JSONObject jsonObject) throws JSONException {
        this.icon = jsonObject.getInt("icon");
        this.code = jsonObject.getString("code");
        this.chineseName = jsonObject.optString("cname");
        this.englishName = jsonObject.optString("ename");
        this.symbol = jsonObject.getString("symbol");
        this.rate = jsonObject.getDouble("rate");
        this.value = jsonObject.getDouble("value");
        this.selected = jsonObject.getBoolean("selected");
    }

    /**
     * The locale check picks which name to show. A name absent from the JSON shows as empty.
     */
    public String getLocalName(Context context) {
        if (LocaleUtils2.isChinese(context)) {
            return chineseName;
        } else {
            return englishName;
        }
    }

    /**
     * Writes the same keys the JSON constructor reads, so its output can be parsed back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("icon", icon);
        result.put("code", code);
        result.put("cname", chineseName);
        result.put("ename", englishName);
        result.put("symbol", symbol);
        result.put("rate", rate);
        result.put("value", value);
        result.put("selected", selected);
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        // Two currencies with null codes count as equal, which matches `hashCode` mapping a null
        // code to 0.
        Currency other = (Currency) object;
        if (code == null) {
            if (other.code != null) {
                return false;
            }
        } else if (!code.equals(other.code)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 31 + ((code == null) ? 0 : code.hashCode());
        return result;
    }

}
