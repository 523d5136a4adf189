package bravevex.android.sdk.stats;

/**
 * ErrorFunction
 */
public class ErrorFunction {
    /**
     * The overflow boundary: if |x| > this, erf(x) is 1.0 or -1.0.
     */
    private static final double OVERFLOW = 40.0D;
    /**
     * 当x1小于此值时，使用取负后的余误差函数计算差值
     */
    private static final double UPPER_CUTOFF = -0.4769362762044697D;
    /**
     * 当x2大于此值且x1为正时，使用余误差函数计算差值
     */
    private static final double LOWER_CUTOFF = 0.4769362762044697D;

    /**
     * 误差函数
     *
     * @param x 参数
     * @return erf(x)
     */
    public static double erf(double x) {
        // Beyond |x| = 40 the result is exactly ±1 and the gamma series is skipped.
        if (StrictMath.abs(x) > OVERFLOW) {
            return x > 0 ? 1 : -1;
        }
        // erf(x) = P(1/2, x^2) for x >= 0. Negative x uses erf(-x) = -erf(x).
        final double ret = Gamma.regularizedGammaP(0.5, x * x, 1.0e-15, 10000);
        return x < 0 ? -ret : ret;
    }

    /**
     * 两个误差函数之差
     *
     * @param x1 参数1
     * @param x2 参数2
     * @return erf(x2) - erf(x1)
     */
    public static double erfDiff(double x1, double x2) {
        //当x1>x2时递归
        if (x1 > x2) {
            // Swapping the bounds negates the difference, so the later branches can assume x1 <=
            // x2.
            return -erfDiff(x2, x1);
        } else if (x1 < UPPER_CUTOFF) {
            //x2也为负数时使用余误差函数
            return x2 < 0.0 ? erfc(-x2) - erfc(-x1) : erf(x2) - erf(x1);
        } else if (x2 > LOWER_CUTOFF && x1 > 0.0) {
            // Both arguments are on the positive side here. Subtracting the small erfc values
            // keeps precision that subtracting two erf values near 1 would lose.
            return erfc(x1) - erfc(x2);
        } else {
            return erf(x2) - erf(x1);
        }
    }


    /**
     * 余误差函数
     *
     * @param x 参数
     * @return 1 - erf(x)
     */
    public static double erfc(double x) {
        if (StrictMath.abs(x) > OVERFLOW) {
            return (x > 0) ? 0.0D : 2.0D;
        }
        // erfc(x) = Q(1/2, x^2) for x >= 0. Negative x uses erfc(x) = 2 - erfc(-x).
        final double ret = Gamma.regularizedGammaQ(0.5, x * x, 1.0e-15, 10000);
        return x < 0 ? 2.0 - ret : ret;
    }
}
