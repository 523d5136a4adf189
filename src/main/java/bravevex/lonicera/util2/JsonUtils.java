/*
 * Wraps org.json so that lookups and edits on JSON text or JSONObjects return empty defaults
 * instead of throwing. Text-based methods parse the string afresh on each call and hand back a new
 * string. The typed getters return an empty string, null or 0 when the key is missing or its value
 * cannot be converted, so 0 or an empty string can mean either.
 */
package bravevex.lonicera.util2;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {

    /**
     * 从json字符串中获取json值
     *
     * @param jsonStr json字符串
     * @param name    指定属性名称
     * @return 属性对应的值
     */
    public static Object getJsonValue(String jsonStr, String name) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        // Any parse failure, including a top-level array, gives null, just as an empty string or a
        // missing key does.
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            return jsonObject.opt(name);
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * 修改json某个字段
     *
     * @param jsonStr json字符串。可以是空或无效的json字符串。<br>
     *                如果是空或无效的json字符串，则会创建默认的JSONObject并put {@code name} 对应的 {@code value}<br>
     *                如果是有效的json字符串，则会修改对应的值
     * @param name    属性名称
     * @param value   值
     * @return 修改后的json字符串
     */
    public static String putJsonValue(String jsonStr, String name, Object value) {
        JSONObject jsonObject;
        if (TextUtils.isEmpty(jsonStr)) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(jsonStr);
            } catch (Throwable t) {
                jsonObject = new JSONObject();
            }
        }
        try {
            // With a null value org.json removes the key instead; a non-finite number makes put
            // throw, and the unchanged object is returned.
            jsonObject.put(name, value);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String getJsonString(JSONObject jsonObject, String name) {
        if (jsonObject.has(name)) {
            try {
                String value = jsonObject.getString(name);
                // getString coerces numbers and booleans to text and turns a JSON null into the
                // text null, which this maps to an empty string, as it does a stored string null
                // in any case.
                if ("null".equalsIgnoreCase(value)) {
                    return "";
                } else {
                    return value;
                }
            } catch (JSONException e) {
            }
        }
        return "";
    }

    public static boolean containsValue(String jsonStr, Object value) {
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            return false;
        }
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // Only top-level values are compared, so a value inside a nested object or array is
            // not found.
            if (ObjectUtils.isEqual(value, jsonObject.opt(key))) {
                return true;
            }
        }
        return false;
    }

    public static JSONObject getJsonObject(JSONObject jsonObject, String name) {
        if (jsonObject.has(name)) {
            try {
                return jsonObject.getJSONObject(name);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    public static long getJsonLong(JSONObject jsonObject, String name) {
        if (jsonObject.has(name)) {
            try {
                return jsonObject.getLong(name);
            } catch (JSONException e) {
            }
        }
        return 0;
    }

    public static int getJsonInt(JSONObject jsonObject, String name) {
        if (jsonObject.has(name)) {
            try {
                return jsonObject.getInt(name);
            } catch (JSONException e) {
            }
        }
        return 0;
    }
}
