/*
 * Collects facts about this installation and device once, at construction, and serializes them
 * into a JSON object string with toJson. Values come from app helpers, AppConfig and the app's
 * locale. The platform and publish channel are written as their integer codes.
 */
package bravevex.lonicera.model;

import android.content.Context;

import java.util.Locale;

import bravevex.lonicera.AppConfig;
import bravevex.lonicera.util2.InstallationId;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.LocaleUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息
 */
public class DeviceInfo {
    //安装ID
    private final String installationId;
    //应用版本号
    private final long appVersionCode;
    //平台类型
    private final PlatformType platform;
    //产品渠道
    private final String productChannel;
    //发布渠道
    private final AppConfig.Channel publishChannel;
    //设备品牌
    private final String deviceBrand;
    //设备型号
    private final String deviceModel;
    //使用语言
    private final String language;
    //所在国家
    private final String country;

    public DeviceInfo(Context context) {
        installationId = InstallationId.getInstallationId(context);
        appVersionCode = KeyboardUtils.getVersionCode(context);
        platform = AppConfig.AppPlatform;
        // The product channel is always the fixed text "ALL".
        productChannel = "ALL";
        publishChannel = AppConfig.channel;
        deviceBrand = KeyboardUtils.getDeviceBrand();
        deviceModel = KeyboardUtils.getDeviceModel();
        // Language and country both come from the locale LocaleUtils2 returns for this context.
        Locale locale = LocaleUtils2.getLocale(context);
        language = locale.getLanguage();
        country = locale.getCountry();
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("installationId", installationId);
            json.put("appVersionCode", appVersionCode);
            json.put("platform", platform.code);
            json.put("productChannel", productChannel);
            json.put("publishChannel", publishChannel.code);
            json.put("deviceBrand", deviceBrand);
            json.put("deviceModel", deviceModel);
            json.put("language", language);
            json.put("country", country);
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
