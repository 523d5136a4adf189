/*
 * Lists the app's language choices with stable integer codes. fromCode restores a choice from its
 * code, getName gives its localized label, and getLocale maps it to a Locale, with SYSTEM
 * following the device.
 */
package bravevex.lonicera.model;

import android.content.Context;

import com.buxiang.jizhang.R;

import java.util.Locale;

/**
 * 应用程序语言
 */
public enum Language {
    /**
     * 跟随系统
     */
    SYSTEM(1),
    /**
     * 简体中文
     */
    SIMPLIFIED_CHINESE(2),
    /**
     * 美式英语
     */
    US(3);

    public final int code;

    Language(int code) {
        this.code = code;
    }

    /**
     * Codes other than 1, 2 and 3 throw IllegalArgumentException.
     */
    public static Language fromCode(int code) {
        switch (code) {
            case 1:
                return SYSTEM;
            case 2:
                return SIMPLIFIED_CHINESE;
            case 3:
                return US;
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }

    public final String getName(Context context) {
        switch (this.code) {
            case 2:
                return context.getString(R.string.com_language_simplified_chinese);
            case 3:
                return context.getString(R.string.com_language_us);
            case 1:
                return context.getString(R.string.com_follow_system);
            default:
                throw new IllegalArgumentException("unknown value:" + this.code);
        }
    }

    /**
     * Captured from Locale.getDefault when the enum class is first loaded and not updated here. It
     * is public and non-final, so other code can reassign it, and SYSTEM returns whatever value it
     * holds.
     */
    public static Locale systemLocale = Locale.getDefault();

    public Locale getLocale() {
        switch (this.code) {
            case 2:
                return Locale.SIMPLIFIED_CHINESE;
            case 3:
                return Locale.US;
            case 1:
                return systemLocale;
            default:
                throw new IllegalArgumentException("unknown value:" + this.code);
        }
    }
}
