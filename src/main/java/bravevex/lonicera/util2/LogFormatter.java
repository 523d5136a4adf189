package bravevex.lonicera.util2;

/**
 * 用于格式化打印Log，会自动做null转换
 */
public class LogFormatter {

    /**
     * @param tag log tag
     * @param msg log msg
     * @return [tag]:msg
     */
    public static String format(String tag, String msg) {
        // format("net", null) gives [net]:null. Either part falls back to the text null.
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(ObjectUtils.valueOrDefault(tag, "null"));
        builder.append("]:");
        builder.append(ObjectUtils.valueOrDefault(msg, "null"));
        return builder.toString();

    }

}
