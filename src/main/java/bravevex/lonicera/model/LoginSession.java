/*
 * A login session read from a JSON object, with a display name built from the device brand and
 * model fields.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录会话
 */
public class LoginSession {
    public long id;

    /**
     * 用户ID
     */
    public long userId;

    /**
     * Access token
     */
    public String token;

    /**
     * 安装的应用的静态ID
     */
    public String installationId;

    /**
     * 用户平台
     */
    public PlatformType platform;

    /**
     * 用户的App版本号
     */
    public long appVersionCode;

    /**
     * 设备的品牌
     */
    public String deviceBrand;

    /**
     * 设备的型号
     */
    public String deviceModel;

    /**
     * 创建时间
     */
    public long createTime;

    /**
     * id, userId and token are required, and a missing one throws JSONException. The other fields
     * fall back to the opt defaults. platform defaults to ANDROID's code, but a stored unknown
     * code makes PlatformType.fromCode throw IllegalArgumentException.
     */
    public LoginSession(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.userId = json.getLong("userId");
        this.token = json.getString("token");
        this.installationId = json.optString("installationId");
        this.platform = PlatformType.fromCode(json.optInt("platform", PlatformType.ANDROID.code));
        this.appVersionCode = json.optLong("appVersionCode");
        this.deviceBrand = json.optString("deviceBrand");
        this.deviceModel = json.optString("deviceModel");
        this.createTime = json.optLong("createTime");
    }

    /**
     * Joins brand and model with a space, uses whichever one is present on its own, and falls back
     * to a default string resource when both are empty.
     */
    public String getDisplayName(Context context) {
        if (TextUtils.isEmpty(this.deviceBrand) && TextUtils.isEmpty(this.deviceModel)) {
            return context.getString(R.string.account_management_login_session_default_name);
        }
        if (TextUtils.isEmpty(this.deviceBrand)) {
            return this.deviceModel;
        }
        if (TextUtils.isEmpty(this.deviceModel)) {
            return this.deviceBrand;
        }
        return this.deviceBrand + " " + this.deviceModel;
    }
}
