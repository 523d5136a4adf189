package bravevex.android.sdk.stats;

/**
 * Provides a generic means to evaluate continued fractions.  Subclasses simply
 * provided the a and b coefficients to evaluate the continued fraction.
 */
public abstract class ContinuedFraction {

    /**
     * Default constructor.
     */
    protected ContinuedFraction() {
    }

    /**
     * 连分数计算
     *
     * @param x             求值点
     * @param epsilon       收敛精度
     * @param maxIterations 最大迭代次数
     * @return 连分数的值
     */
    public double continuedFraction(final double x, final double epsilon, final int maxIterations) {
        // Evaluated with Lentz's method. h0 = a0, and a zero start is replaced by 1e-50 so the
        // later division by cPrev stays finite.
        double hPrev = termA(0, x);

        // use 1e-50 as epsilon criteria for zero checks
        if (DoubleCompare.equalsWithin(hPrev, 0.0, 1e-50)) {
            hPrev = 1e-50;
        }

        int n = 1;
        double dPrev = 0.0;
        double cPrev = hPrev;
        double hN = hPrev;

        while (n < maxIterations) {
            final double aN = termA(n, x);
            final double bN = termB(n, x);

            // Each step sets D = 1/(a + b*D) and C = a + b/C, again nudging zeros to 1e-50, and
            // multiplies h by C*D.
            double dN = aN + bN * dPrev;
            if (DoubleCompare.equalsWithin(dN, 0.0, 1e-50)) {
                dN = 1e-50;
            }

            double cN = aN + bN / cPrev;
            if (DoubleCompare.equalsWithin(cN, 0.0, 1e-50)) {
                cN = 1e-50;
            }

            dN = 1.0 / dN;
            final double deltaN = cN * dN;
            hN = hPrev * deltaN;

            // An overflowed or NaN estimate is reported as IllegalArgumentException rather than
            // returned.
            if (Double.isInfinite(hN)) {
                throw new IllegalArgumentException("converge to a infinite value:" + x);
            }
            if (Double.isNaN(hN)) {
                throw new IllegalArgumentException("converge to a infinite value:" + x);
            }

            // Converged once the multiplicative update is within epsilon of 1.
            if (StrictMath.abs(deltaN - 1.0) < epsilon) {
                break;
            }

            dPrev = dN;
            cPrev = cN;
            hPrev = hN;
            n++;
        }

        // n starts at 1, so at most maxIterations - 1 terms are evaluated. A maxIterations of 1 or
        // less always throws.
        if (n >= maxIterations) {
            throw new IllegalArgumentException("maxIterations is exceeded:" + maxIterations);
        }

        return hN;
    }

    /**
     * Access the n-th a coefficient of the continued fraction.  Since a can be
     * a function of the evaluation point, x, that is passed in as well.
     *
     * @param n The coefficient index to retrieve.
     * @param x The evaluation point.
     * @return The n-th a coefficient.
     */
    protected abstract double termA(int n, double x);

    /**
     * Access the n-th b coefficient of the continued fraction.  Since b can be
     * a function of the evaluation point, x, that is passed in as well.
     *
     * @param n The coefficient index to retrieve.
     * @param x The evaluation point.
     * @return The n-th b coefficient.
     */
    protected abstract double termB(int n, double x);
}
