/*
 * Keeps config objects in one JSON array string, with each element's key stored in it under
 * "_config_id". putConfig parses the string, starting from an empty array when the input is empty
 * or unparsable. It drops the first element with the same id and appends the new one, so a
 * replaced entry moves to the end. findConfig returns the first element whose id matches.
 * removeConfig rebuilds the array without any element whose id matches. Non-object elements are
 * skipped when searching; putConfig keeps them, while removeConfig drops them.
 */
package bravevex.lonicera.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJsonUtils {
    public static String putConfig(String configJson, ConfigItem configItem) {
        // A null item returns the input unchanged, even when the input is null or empty.
        if (configItem == null) {
            return configJson;
        }

        JSONArray array;
        if (TextUtils.isEmpty(configJson)) {
            array = new JSONArray();
        } else {
            try {
                array = new JSONArray(configJson);
            } catch (JSONException ignored) {
                array = new JSONArray();
            }
        }

        JSONObject jsonObject;
        try {
            // The id is added to whatever object toConfigJson returns. A JSONException from put is
            // rethrown unchecked, so callers never see a checked exception here.
            jsonObject = configItem.toConfigJson().put("_config_id", configItem.getConfigId());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                String configId = item.optString("_config_id");
                // Only the first element with the same id is removed, and the loop stops there.
                // Any later duplicates stay in the array.
                if (configItem.getConfigId().equals(configId)) {
                    // replace the existing entry with the same id
                    array.remove(i);
                    break;
                }
            }
        }
        array.put(jsonObject);
        return array.toString();
    }

    public static JSONObject findConfig(String configJson, String configId) {
        // Empty, null or unparsable input gives null instead of an exception.
        if (TextUtils.isEmpty(configJson)) {
            return null;
        }

        JSONArray array;

        try {
            array = new JSONArray(configJson);
        } catch (JSONException ignored) {
            return null;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String itemConfigId = item.optString("_config_id");
            // optString returns a non-null default for a missing key, so this equals call cannot
            // throw on elements without an id.
            if (itemConfigId.equals(configId)) {
                return item;
            }
        }
        return null;
    }

    public static String removeConfig(String configJson, String configId) {
        // Empty input returns null here, unlike putConfig. Unparsable input goes on with an empty
        // array and returns "[]".
        if (TextUtils.isEmpty(configJson)) {
            return null;
        }

        JSONArray array;
        if (TextUtils.isEmpty(configJson)) {
            array = new JSONArray();
        } else {
            try {
                array = new JSONArray(configJson);
            } catch (JSONException ignored) {
                array = new JSONArray();
            }
        }

        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String itemConfigId = item.optString("_config_id");
            // TextUtils.equals treats two nulls as equal. Elements with any other id are copied
            // into the result in their original order.
            if (!TextUtils.equals(itemConfigId, configId)) {
                result.put(item);
            }
        }
        return result.toString();
    }

    /**
     * Implemented by objects stored through putConfig. getConfigId supplies the key, and
     * toConfigJson supplies the body the key is written into.
     */
    public interface ConfigItem {
        String getConfigId();

        JSONObject toConfigJson();
    }
}
