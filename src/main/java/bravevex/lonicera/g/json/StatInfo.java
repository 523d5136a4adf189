/*
 * Holds one stat record and maps it to and from JSON. JsonCacheDao stores it as the single
 * "mel_stat" row and uses id as that row's cacheId.
 */
package bravevex.lonicera.g.json;

import org.json.JSONException;
import org.json.JSONObject;

public class StatInfo {

    public long id;

    public int type;

    public String action;

    public String content;

    public boolean isValid;

    public long createTime;

    public long updateTime;

    /**
     * id and isValid are required and throw JSONException when absent. The other keys fall back to
     * 0 or an empty string, so a partial object still loads.
     */
    public StatInfo(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getLong("id");
        type = jsonObject.optInt("type");
        action = jsonObject.optString("action");
        content = jsonObject.optString("content");
        isValid = jsonObject.getBoolean("isValid");
        createTime = jsonObject.optLong("createTime");
        updateTime = jsonObject.optLong("updateTime");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", id);
        jsonObject.put("type", type);
        jsonObject.put("action", action);
        jsonObject.put("content", content);
        jsonObject.put("isValid", isValid);
        jsonObject.put("createTime", createTime);
        jsonObject.put("updateTime", updateTime);

        return jsonObject;
    }

}
