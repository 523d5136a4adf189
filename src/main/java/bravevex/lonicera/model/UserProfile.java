/*
 * Holds a user's profile and converts it to and from JSON. The constructor and toJson use matching
 * keys, including two whose names differ from their fields: inaword for introduction and
 * nAvatarUri for avatarUri.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

import bravevex.lonicera.util2.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户资料信息
 */
public class UserProfile implements Serializable {

    public String profileId;
    public long userId;
    public String nickname;
    public String avatarId;
    /**
     * MALE is only the default for the empty constructor; the JSON constructor replaces it through
     * Gender.fromValue.
     */
    public Gender sex = Gender.MALE;
    public long birthday;

    /**
     * 一句话介绍
     */
    public String introduction;
    public String city;
    public String job;
    public long createTime;
    public long updateTime;

    /**
     * 头像 URI
     */
    public String avatarUri;

    public UserProfile() {
    }

    /**
     * userId, sex, birthday and the two time fields use get methods and throw JSONException when
     * absent. The text fields are read through JsonUtils.getJsonString.
     */
    public UserProfile(JSONObject json) throws JSONException {
        profileId = JsonUtils.getJsonString(json, "id");
        userId = json.getLong("userId");
        nickname = JsonUtils.getJsonString(json, "nickname");
        avatarId = JsonUtils.getJsonString(json, "avatarId");
        sex = Gender.fromValue(json.getInt("sex"));
        birthday = json.getLong("birthday");
        introduction = JsonUtils.getJsonString(json, "inaword");
        city = JsonUtils.getJsonString(json, "city");
        job = JsonUtils.getJsonString(json, "job");
        createTime = json.getLong("createTime");
        updateTime = json.getLong("updateTime");
        avatarUri = JsonUtils.getJsonString(json, "nAvatarUri");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", profileId);
        json.put("userId", userId);
        json.put("nickname", nickname);
        json.put("avatarId", avatarId);
        // Written as the numeric value that Gender.fromValue reads back in the constructor.
        json.put("sex", sex.value);
        json.put("birthday", birthday);
        json.put("inaword", introduction);
        json.put("city", city);
        json.put("job", job);
        json.put("createTime", createTime);
        json.put("updateTime", updateTime);
        json.put("nAvatarUri", avatarUri);
        return json;
    }
}
