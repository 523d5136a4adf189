/*
 * Reads the locale from a context's resource configuration and derives a currency code, a
 * Chinese-language check and the first weekday from it. createLocaleContext returns a separate
 * context with another locale, leaving the original context's configuration as it was.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * 语言与地区工具类
 */
public class LocaleUtils2 {

    /**
     * 上下文当前使用的语言地区
     */
    public static Locale getLocale(Context context) {
        // The configuration's locale field can be null, so the process default locale is used
        // instead and callers never get null.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * 返回使用指定语言地区的上下文
     */
    public static Context createLocaleContext(Context context, Locale locale) {
        // A copy is made so that setLocale changes only the new context's configuration and not
        // the one shared by the caller's resources.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * 当前语言地区的货币代码，地区没有货币时为 "USD"
     */
    public static String getLocaleCurrencyCode(Context context) {
        try {
            // Currency.getInstance throws IllegalArgumentException for a locale without a
            // supported country, such as a language-only locale like "zh"; that case falls through
            // to the catch below.
            return Currency.getInstance(getLocale(context)).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return "USD";
        }
    }

    public static boolean isChinese(Context context) {
        // Only the language is compared, so both zh_CN and zh_TW count as Chinese.
        return "zh".equals(getLocale(context).getLanguage());
    }

    /**
     * 当前地区的一周是否从周一开始
     */
    public static boolean isMondayFirst(Context context) {
        // The first weekday comes from the locale's calendar conventions: Germany starts on Monday
        // and gives true, the United States starts on Sunday and gives false.
        return Calendar.getInstance(getLocale(context)).getFirstDayOfWeek() == Calendar.MONDAY;
    }
}
