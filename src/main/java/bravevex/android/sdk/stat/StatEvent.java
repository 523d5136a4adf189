/*
 * Builds one analytics event as a JSON object: the private constructor stamps the protocol
 * version, a generated id, type, name, content, local time fields and device and locale details.
 * The two factories choose type, name and content for session and exception events. Each setter
 * writes a single key and returns the same object, so calls can be chained. The reporter later
 * adds app fields and the store adds a session id before the object is serialized.
 */
package bravevex.android.sdk.stat;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import bravevex.lonicera.util2.InstallationId;
import bravevex.lonicera.util2.IdGenerator;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.LocaleUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计事件
 */
public class StatEvent extends JSONObject {
    private StatEvent() throws JSONException {
        // Every event carries protocol_version 1 before any other field is set.
        put("protocol_version", 1);
    }

    private StatEvent(Context context, String userId, EventType type, String name, String content) throws JSONException {
        this();
        setId(IdGenerator.generateId());
        setType(type);
        setName(name);
        setContent(content);

        // One Calendar snapshot feeds createTime and the broken-down fields, so they describe the
        // same instant in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        setCreateTime(calendar.getTimeInMillis());
        setYear(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so March is stored as 2.
        setMonth(calendar.get(Calendar.MONTH));
        setDay(calendar.get(Calendar.DAY_OF_MONTH));
        setHour(calendar.get(Calendar.HOUR_OF_DAY));

        setInstallationId(InstallationId.getInstallationId(context));

        //用户id
        setUserId(userId);

        // 设置app版本
        setAppVersion(KeyboardUtils.getAppVersion(context));

        // 设置手机型号
        setDeviceBrand(KeyboardUtils.getDeviceBrand());

        // 设置屏幕分辨率
        setDeviceResolution(KeyboardUtils.getDeviceResolution(context));

        // 设置系统
        setSystemVersion(KeyboardUtils.getSystemVersion());

        // 设置地区
        setCountry(LocaleUtils2.getLocale(context).getCountry());
    }

    /**
     * 创建一个session事件
     */
    public static StatEvent newSession(Context context, String userId) throws JSONException {
        // Content is null, and JSONObject.put drops a key whose value is null, so session events
        // have no content field; the same applies to userId when none has been set.
        return new StatEvent(context, userId, EventType.SESSION, "session", null);
    }


    /**
     * 创建一个异常事件
     */
    public static StatEvent newException(Context context, String userId, Throwable throwable) throws JSONException {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The full stack trace, including causes, is rendered into the string buffer and becomes
        // the event content.
        throwable.printStackTrace(printWriter);
        // The event name is the throwable's canonical class name, e.g.
        // java.lang.IllegalStateException.
        StatEvent event = new StatEvent(context, userId, EventType.EXCEPTION, throwable.getClass().getCanonicalName(), stringWriter.toString());
        printWriter.close();
        return event;
    }


    public StatEvent setAppId(int appId) throws JSONException {
        put("appId", appId);
        return this;
    }

    public StatEvent setAppVersion(String version) throws JSONException {
        put("appVersion", version);
        return this;
    }

    public StatEvent setAppCategory(String category) throws JSONException {
        put("appCategory", category);
        return this;
    }

    /**
     * 设置实例id，和应用内的用户id不同
     */
    public StatEvent setInstallationId(String instanceId) throws JSONException {
        put("installationId", instanceId);
        return this;
    }


    public StatEvent setUserId(String userId) throws JSONException {
        put("userId", userId);
        return this;
    }

    public StatEvent setSessionId(String sessionId) throws JSONException {
        put("sessionId", sessionId);
        return this;
    }


    public StatEvent setId(String id) throws JSONException {
        put("id", id);
        return this;
    }

    public StatEvent setYear(int year) throws JSONException {
        put("year", year);
        return this;
    }

    public StatEvent setMonth(int month) throws JSONException {
        put("month", month);
        return this;
    }

    public StatEvent setDay(int day) throws JSONException {
        put("day", day);
        return this;
    }

    public StatEvent setHour(int hour) throws JSONException {
        put("hour", hour);
        return this;
    }

    public StatEvent setCreateTime(long createTime) throws JSONException {
        put("createTime", createTime);
        return this;
    }

    public StatEvent setType(EventType type) throws JSONException {
        // Only the numeric code is stored, e.g. EXCEPTION is written as 4.
        put("type", type.code);
        return this;
    }

    public StatEvent setName(String name) throws JSONException {
        put("name", name);
        return this;
    }

    public StatEvent setContent(String content) throws JSONException {
        put("content", content);
        return this;
    }

    public StatEvent setCountry(String country) throws JSONException {
        put("country", country);
        return this;
    }

    public StatEvent setDeviceBrand(String brand) throws JSONException {
        put("deviceBrand", brand);
        return this;
    }

    public StatEvent setDeviceResolution(String resolution) throws JSONException {
        put("deviceResolution", resolution);
        return this;
    }

    public StatEvent setSystemVersion(String systemVersion) throws JSONException {
        put("systemVersion", systemVersion);
        return this;
    }


    /**
     * Kinds of event, each mapped to the fixed integer code that setType writes.
     */
    public enum EventType {
        SESSION(1),
        PAGE(2),
        EVENT(3),
        EXCEPTION(4);

        public final int code;

        EventType(int code) {
            this.code = code;
        }
    }
}
