package bravevex.android.sdk.stats;

/**
 * 浮点型比较工具类
 */
public class DoubleCompare {

    /**
     * Positive zero in bits.
     */
    private static final long POSITIVE_ZERO_BITS = Double.doubleToRawLongBits(0.0);

    /**
     * Negative zero in bits.
     */
    private static final long NEGATIVE_ZERO_BITS = Double.doubleToRawLongBits(-0.0);

    /**
     * Positive zero in float bits.
     */
    private static final int POSITIVE_ZERO_FLOAT_BITS = Float.floatToRawIntBits(0.0f);

    /**
     * Negative zero in float bits.
     */
    private static final int NEGATIVE_ZERO_FLOAT_BITS = Float.floatToRawIntBits(-0.0f);
    /**
     * double类型的精度(2^-53)
     */
    public static final double EPSILON = Double.longBitsToDouble((1023L - 53L) << 52);
    /**
     * 最小的正规格化double值
     */
    public static final double MIN_NORMAL = Double.longBitsToDouble(1L << 52);


    /**
     * True when x and y are equal or adjacent doubles, or differ by at most eps. NaN never
     * matches.
     */
    public static boolean equalsWithin(double x, double y, double eps) {
        return equalsUlps(x, y, 1) || StrictMath.abs(y - x) <= eps;
    }

    /**
     * 两个数是否相等
     *
     * @param x       值1
     * @param y       值2
     * @param maxUlps 允许相差的最大ULP数
     * @return 如果 x==y 则返回{@code true}，否则返回{@code false}
     */
    public static boolean equalsUlps(double x, double y, int maxUlps) {

        long xInt = Double.doubleToRawLongBits(x);
        long yInt = Double.doubleToRawLongBits(y);

        boolean isEqual;
        // Raw bits of same-sign doubles are ordered by magnitude, so their difference counts the
        // representable doubles between them.
        if (((xInt ^ yInt) & 0x8000000000000000L) == 0x0000000000000000L) {
            // number have same sign, there is no risk of overflow
            isEqual = StrictMath.abs(xInt - yInt) <= maxUlps;
        } else {

            long deltaPlus;
            long deltaMinus;
            // For opposite signs, ULPs are counted from each value to its own zero and then
            // summed. +0.0 and -0.0 give 0 + 0 and are equal. ±Double.MIN_VALUE give 1 + 1, so
            // they are equal only when maxUlps >= 2.
            if (xInt < yInt) {
                deltaPlus  = yInt - POSITIVE_ZERO_BITS;
                deltaMinus = xInt - NEGATIVE_ZERO_BITS;
            } else {
                deltaPlus  = xInt - POSITIVE_ZERO_BITS;
                deltaMinus = yInt - NEGATIVE_ZERO_BITS;
            }

            if (deltaPlus > maxUlps) {
                isEqual = false;
            } else {
                isEqual = deltaMinus <= (maxUlps - deltaPlus);
            }

        }

        // NaN compares unequal even to itself.
        return isEqual && !Double.isNaN(x) && !Double.isNaN(y);

    }

}
