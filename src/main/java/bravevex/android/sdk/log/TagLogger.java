package bravevex.android.sdk.log;

import android.util.Log;

import java.util.Locale;

/**
 * Android日志工具类。
 */
public class TagLogger {
    /**
     * 默认的TAG
     */
    private static String tag = "b";
    /**
     * true，则Debug类型的日志才起作用
     */
    private static boolean debugEnabled;

    /**
     * 输出Info日志
     *
     * @param message 输出的消息对象
     */
    public static void info(final String message) {
        Log.i(tag, buildMessage(message, (Object[]) null));
    }

    /**
     * 输出Debug日志
     *
     * @param tag     Debug TAG
     * @param message 输出的消息对象
     */
    public static void debug(String tag, final String message) {
        // Debug output needs debugEnabled. Info and error output always logs.
        if (debugEnabled) {
            Log.d(tag, buildMessage(message, (Object[]) null));
        }
    }

    /**
     * 按格式输出Debug日志
     *
     * @param tag    Debug TAG
     * @param format 输出格式
     * @param args   格式化参数
     */
    public static void debugFormat(String tag, String format, Object... args) {
        if (debugEnabled) {
            Log.d(tag, buildMessage(format, args));
        }
    }

    /**
     * 按格式输出Info日志
     *
     * @param format 输出格式
     * @param args   格式化参数
     */
    public static void infoFormat(String format, Object... args) {
        Log.i(tag, buildMessage(format, args));
    }

    /**
     * 按格式输出Error日志
     *
     * @param format 输出格式
     * @param args   格式化参数
     */
    public static void error(String format, Object... args) {
        Log.e(tag, buildMessage(format, args));
    }

    /**
     * 按格式构建输出的字符串
     *
     * @param format 输出格式
     * @param args   格式化参数
     */
    private static String buildMessage(String format, Object... args) {
        // The plain message calls pass null args, so their text is kept as it is. In a format a
        // literal '%' must be written as '%%'.
        if (args != null) {
            format = String.format(Locale.US, format, args);
        }

        // Frame 0 is buildMessage and frame 1 is the public logging method, so the caller is
        // looked for from frame 2 on.
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        String caller = "<unknown>";
        // Walk up the stack looking for the caller, starting two frames up.
        for (int i = 2; i < trace.length; i++) {
            Class<?> clazz = trace[i].getClass();
            if (!clazz.equals(TagLogger.class)) {
                String callingClass = trace[i].getClassName();
                // Strips package and outer class names, e.g. "a.b.Outer$Inner" becomes "Inner".
                callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
                callingClass = callingClass.substring(callingClass.lastIndexOf('$') + 1);

                caller = callingClass + "." + trace[i].getMethodName();
                break;
            }
        }
        // Output looks like "[12] Inner.run: text", with the thread id first. Locale.US keeps
        // number formatting independent of the device locale.
        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, format);
    }

}
