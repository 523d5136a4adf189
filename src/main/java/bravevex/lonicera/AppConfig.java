/*
 * Compile-time constants fix the running platform to Android and the release channel to GOOGLE;
 * each Channel carries a numeric code, here 2.
 */
package bravevex.lonicera;

import bravevex.lonicera.model.PlatformType;

public class AppConfig {

    /**
     * 程序运行的平台
     */
    public static final PlatformType AppPlatform = PlatformType.ANDROID;

    /**
     * 程序当前发行渠道
     */
    public static final Channel channel = Channel.GOOGLE;

    /**
     * 发行渠道
     */
    public enum Channel {
        CHINA(1),
        GOOGLE(2);

        public final int code;

        Channel(int code) {
            this.code = code;
        }
    }
}
