package bravevex.android.sdk.log;

import android.util.Log;

/**
 * 错误日志记录者
 */
public final class ErrorLogger {

    /**
     * 是否已经初始化
     */
    private static volatile boolean initialized;

    /**
     * 是否输出日志
     */
    private static volatile boolean enabled = true;

    /**
     * 输出日志，若有异常则附加其堆栈信息
     *
     * @param type    日志级别
     * @param e       异常，可为null
     * @param message 消息或格式
     * @param args    格式化参数
     */
    private static void writeLog(int type, Throwable e, String message, Object... args) {
        if (!enabled) {
            return;
        }

        // Formatting runs only when args are given, so a message containing '%' with no args is
        // logged as is.
        if (args.length > 0) {
            message = String.format(message, args);
        }

        if (e != null) {
            // logError passes a null message, so the exception's own message comes first, followed
            // by its stack trace on the next line.
            if (message == null) {
                message = e.getMessage();
            }
            message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(e));
        }

        Log.println(type, "L", message);
    }

    /**
     * 以Error级别输出异常
     *
     * @param e 异常
     */
    public static void logError(Throwable e) {
        ErrorLogger.writeLog(Log.ERROR, e, null);
    }

}
