/*
 * Holds one app version parsed from a JSON object. It is Serializable so UpdateChecker can pass it
 * in an intent to the download service. getChangeLog picks the Chinese or English change log by
 * the device language.
 */
package bravevex.lonicera.versionupdate;

import android.content.Context;

import java.io.Serializable;

import bravevex.lonicera.util2.LocaleUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本
 *
 */
public class VersionInfo implements Serializable {
    /**
     * 版本标识
     */
    public long versionCode;
    /**
     * 版本名称
     */
    public String versionName;
    /**
     * version's apk download url
     */
    public String url;
    /**
     * 是否强制更新
     */
    public boolean forcedUpdate;
    /**
     * 更新日志
     */
    public String changeLog;
    /**
     * 更新日志（英文）
     */
    public String changeLogEn;
    /**
     * 版本创建时间
     */
    public long createTime;

    /**
     * getLong, getString and getBoolean throw JSONException when a key is missing or has the wrong
     * type. The two change logs use optString, which yields an empty string when absent, so they
     * never make parsing fail.
     */
    public VersionInfo(JSONObject jo) throws JSONException {
        this.versionCode = jo.getLong("versionCode");
        this.versionName = jo.getString("versionName");
        this.url = jo.getString("url");
        this.forcedUpdate = jo.getBoolean("forcedUpdate");
        this.changeLog = jo.optString("changeLog");
        this.changeLogEn = jo.optString("changeLog_en");
        this.createTime = jo.getLong("createTime");
    }

    /**
     * 根据当前系统语言获取更新日志
     */
    public String getChangeLog(Context context) {
        // The English log is used for every non-Chinese locale; it may be empty, and UpdateChecker
        // then shows a default message.
        if (LocaleUtils2.isChinese(context)) {
            return changeLog;
        } else {
            return changeLogEn;
        }
    }
}
