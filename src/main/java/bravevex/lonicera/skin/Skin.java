/*
 * Two skins, each with a fixed numeric code: fromCode maps a stored code back to its skin,
 * getSuffix gives the ending appended to resource names to find that skin's variants, and getLabel
 * gives its display name from string resources. Codes other than 1 and 2 throw
 * IllegalArgumentException.
 */
package bravevex.lonicera.skin;

import android.content.Context;

import com.buxiang.jizhang.R;

/**
 * 主题
 */
public enum Skin {
    DEFAULT(1),
    NIGHT(2);

    public final int code;

    private Skin(int code) {
        this.code = code;
    }

    public static Skin fromCode(int code) {
        switch (code) {
            case 1:
                return DEFAULT;
            case 2:
                return NIGHT;
        }
        throw new IllegalArgumentException("unknown value:" + code);
    }

    /**
     * 主题资源文件名称后缀
     */
    public String getSuffix() {
        switch (code) {
            case 1:
                return "";
            case 2:
                // For example a colour named text_primary is looked up as text_primary_night.
                return "_night";
        }
        throw new IllegalArgumentException("unknown value:" + code);
    }

    /**
     * 主题名称
     */
    public String getLabel(Context context) {
        int id;
        switch (code) {
            case 1:
                id = R.string.setting_skin_style_default;
                break;
            case 2:
                id = R.string.setting_skin_style_night;
                break;
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
        return context.getString(id);
    }
}
