package bravevex.lonicera.util2;

/**
 * 数字工具类
 */
public class NumberUtils {

    /**
     * 比较数字大小
     *
     * @param value1
     * @param value2
     * @return -1表示value1小于value2, 1表示value1大于value2，0表示相等
     */
    public static int compare(long value1, long value2) {
        // Compares directly rather than subtracting, so values far apart cannot overflow.
        if (value1 < value2) {
            return -1;
        } else if (value1 == value2) {
            return 0;
        } else {
            return 1;
        }
    }

}
