/*
 * Computes log Gamma and the regularized lower and upper incomplete gamma functions P and Q.
 * logGamma reduces arguments up to 8 into the range of digamma's rational expressions, reached
 * through logDigamma, and uses the Lanczos sum above 8. P sums a series below a + 1 and Q
 * evaluates a continued fraction at or above it. Each gets the other region as one minus its
 * partner, and both scale by the logGamma-based prefactor.
 */
package bravevex.android.sdk.stats;

/**
 * 伽马函数
 */
public class Gamma {

    /**
     * 对数Gamma函数的Lanczos近似法需要的系数
     */
    private static final double[] LANCZOS_COEFFICIENTS = {
            0.9999999999999971,       // g0
            57.15623566586292,        // g1
            -59.59796035547549,       // g2
            14.136097974741746,       // g3
            -0.4919138160976202,      // g4
            3.399464998481189e-05,    // g5
            4.652362892704858e-05,    // g6
            -9.837447530487956e-05,   // g7
            0.0001580887032249125,    // g8
            -0.00021026444172410488,  // g9
            0.00021743961811521265,   // g10
            -0.0001643181065367639,   // g11
            8.441822398385275e-05,    // g12
            -2.6190838401581408e-05,  // g13
            3.6899182659531625e-06,   // g14
    };
    /**
     * The constant value of {@code 0.5 * log(2 * PI)}.
     */
    private static final double HALF_LOG_2PI = StrictMath.log(2.0 * Math.PI) * 0.5;

    /**
     * 对数Gamma函数
     *
     * @param x 参数
     * @return log(Gamma(x))
     */
    public static double logGamma(double x) {
        double ret;
        // NaN, zero and negative arguments yield NaN rather than an exception.
        if (Double.isNaN(x) || (x <= 0.0)) {
            ret = Double.NaN;
        } else if (x < 0.5) {
            // Below 0.5 the argument is already in logDigamma's range, and log(x) is subtracted
            // from that result.
            return logDigamma(x) - StrictMath.log(x);
        } else if (x <= 2.5) {
            // The argument is shifted down by one into [-0.5, 1.5]; x = 2 gives logDigamma(1),
            // which traces to 0.
            return logDigamma((x - 0.5) - 0.5);
        } else if (x <= 8.0) {
            // n = floor(x - 1.5) factors are peeled off so that x - (n + 1) lands in [0.5, 1.5);
            // for example, x = 5 gives n = 3, prod = 4 * 3 * 2 = 24 and logDigamma(1) = 0, so the
            // result is log 24.
            final double n = (double) StrictMath.floor(x - 1.5);
            double prod = 1.0;
            for (double i = 1; i <= n; i++) {
                prod *= x - i;
            }
            return logDigamma(x - (n + 1)) + StrictMath.log(prod);
        } else {
            final double sum = lanczosSum(x);
            // LANCZOS_G is a compile-time constant, so its declaration further down does not
            // change its value here.
            final double tmp = x + LANCZOS_G + .5;
            ret = ((x + .5) * StrictMath.log(tmp)) - tmp + HALF_LOG_2PI + StrictMath.log(sum / x);
        }
        return ret;
    }

    /**
     * 正则化下不完全Gamma函数
     *
     * @param a       参数
     * @param x       自变量
     * @param epsilon 精度
     * @param maxIter 最大迭代次数
     * @return 函数值
     */
    public static double regularizedGammaP(double a, double x, double epsilon, int maxIter) {
        double ret;

        //参数必须为正数
        if (Double.isNaN(a) || Double.isNaN(x) || a <= 0 || x < 0) {
            ret = Double.NaN;
        } else if (x == 0.0) {
            ret = 0.0;
        } else if (x >= a + 1) {
            //大的x值通过regularizedGammaQ计算
            ret = 1.0 - regularizedGammaQ(a, x, epsilon, maxIter);
        } else {
            //序列计算
            double n = 0.0;
            // Terms follow an = previous an * x / (a + n), starting from 1 / a; for a = 0.5 and x
            // = 0.25 they run 2, 1/3, 1/30 and so on. Q sends x < a + 1 here and this method sends
            // x >= a + 1 to Q, so the two delegate to each other at most once.
            double an = 1.0 / a;
            double sum = an;
            // The loop stops when a term is negligible relative to the sum, when maxIter is
            // reached, or when the sum overflows to infinity.
            while (StrictMath.abs(an / sum) > epsilon && n < maxIter && sum < Double.POSITIVE_INFINITY) {
                n++;
                an *= x / (a + n);
                sum += an;
            }
            // Reaching maxIter throws, while an overflowed sum is taken as a result of 1.0.
            if (n >= maxIter) {
                throw new IllegalArgumentException("maxIterations is exceeded:" + maxIter);
            } else if (Double.isInfinite(sum)) {
                ret = 1.0;
            } else {
                // The prefactor exp(-x + a log x - logGamma(a)) is formed in log space before it
                // multiplies the sum.
                ret = StrictMath.exp(-x + (a * StrictMath.log(x)) - Gamma.logGamma(a)) * sum;
            }
        }
        return ret;
    }

    /**
     * 正则化上不完全Gamma函数
     *
     * @param a       参数
     * @param x       自变量
     * @param epsilon 精度
     * @param maxIter 最大迭代次数
     * @return 正则化上不完全Gamma函数
     */
    public static double regularizedGammaQ(final double a, double x, double epsilon, int maxIter) {
        double ret;

        if (Double.isNaN(a) || Double.isNaN(x) || a <= 0.0 || x < 0.0) {
            ret = Double.NaN;
        } else if (x == 0.0) {
            ret = 1.0;
        } else if (x < a + 1.0) {
            //使用序列计算
            ret = 1.0 - regularizedGammaP(a, x, epsilon, maxIter);
        } else {
            //连分式计算大的x值
            ContinuedFraction cf = new ContinuedFraction() {
                @Override
                protected double termA(int n, double x_) {
                    // For a = 0.5 the a terms are x + 0.5, x + 2.5, x + 4.5 and so on, growing by
                    // 2 with each n.
                    return ((2.0 * n) + 1.0) - a + x_;
                }

                @Override
                protected double termB(int n, double x_) {
                    // For a = 0.5 this gives -0.5, -3 and -7.5 for n = 1, 2 and 3; the n = 0 value
                    // is never read.
                    return n * (a - n);
                }
            };

            // The continued fraction throws once it exceeds maxIter or reaches an infinite or NaN
            // value; otherwise its value is inverted and then scaled by the same prefactor as P's
            // series.
            ret = 1.0 / cf.continuedFraction(x, epsilon, maxIter);
            ret = StrictMath.exp(-x + (a * StrictMath.log(x)) - logGamma(a)) * ret;
        }
        return ret;
    }

    /**
     * 有理函数逼近，用于小参数的对数Gamma函数计算
     *
     * @param x 函数值，在 [-0.5,1.5] 之间
     * @return 逼近值
     */
    public static double digamma(double x) {
        // Arguments outside [-0.5, 1.5] throw; logGamma only passes values inside that range.
        if (x < -0.5) {
            throw new IllegalArgumentException("x < -0.5");
        } else if (x > 1.5) {
            throw new IllegalArgumentException("x > 1.5");
        }
        // Arguments above 0.5 are shifted down by one so that x_ lies in [-0.5, 0.5], and
        // wasLTpoint5 records which form to return.
        final boolean wasLTpoint5 = (x <= 0.5);
        final double x_ = wasLTpoint5 ? x : (x - 0.5 - 0.5);
        final double y;

        if (x_ < 0.0) {
            final double poly = ((((((((((((((6.247308301164655e-09 * x_ + 6.116095104481416e-09)
                    / ((((((((1.9575583661463974e-10 * x_ + -6.077618957228252e-08) * x_ + 9.926418406727737e-07) * x_
                    + -6.4304548177935305e-06) * x_ + -8.514194324403149e-06) * x_ + 0.0004939449793824468) * x_
                    + 0.026620534842894922) * x_ + 0.203610414066807) * x_ + 1.0) * x_ + -2.056338416977607e-07) * x_
                    + 1.133027231981696e-06) * x_ + -1.2504934821426706e-06) * x_ + -2.013485478078824e-05) * x_
                    + 0.0001280502823881162) * x_ + -0.00021524167411495098) * x_ + -0.0011651675918590652) * x_
                    + 0.0072189432466631) * x_ + -0.009621971527876973) * x_ + -0.04219773455554433) * x_
                    + 0.16653861138229148) * x_ + -0.04200263503409524) * x_ + -0.6558780715202539) * x_
                    + -0.42278433509846713;
            if (!wasLTpoint5) {
                return x_ * poly / x;
            }
            y = poly + 0.5 + 0.5;
        } else {
            y = (((((((((((((((((((4.343529937408594e-15 * x_ + -1.2494415722763663e-13) * x_ + 1.5728330277104463e-12)
                    * x_ + 4.686843322948848e-11) * x_ + 6.820161668496171e-10) * x_ + 6.8716741130671986e-09) * x_
                    + 6.116095104481416e-09) / ((((0.00026923694661863613 * x_ + 0.004956830093825887) * x_
                    + 0.054642130860422966) * x_ + 0.3056961078365221) * x_ + 1.0) * x_ + -2.056338416977607e-07) * x_
                    + 1.133027231981696e-06) * x_ + -1.2504934821426706e-06) * x_ + -2.013485478078824e-05) * x_
                    + 0.0001280502823881162) * x_ + -0.00021524167411495098) * x_ + -0.0011651675918590652) * x_
                    + 0.0072189432466631) * x_ + -0.009621971527876973) * x_ + -0.04219773455554433) * x_
                    + 0.16653861138229148) * x_ + -0.04200263503409524) * x_ + -0.6558780715202539) * x_
                    + 0.5772156649015329;
            if (!wasLTpoint5) {
                // A shifted argument has 1 taken back off y before rescaling by x_ / x; at x = 1,
                // x_ is 0 and y is 0.5772156649015329, so the result is 0.
                return x_ / x * (y - 0.5 - 0.5);
            }
        }
        return x * y;
    }

    /**
     * 计算 -log1p(digamma(x))
     *
     * @param x 函数值，在 [-0.5,1.5] 之间
     * @return -log1p(digamma(x))
     */
    public static double logDigamma(double x) {
        if (x < -0.5) {
            throw new IllegalArgumentException("x < -0.5");
        } else if (x > 1.5) {
            throw new IllegalArgumentException("x > 1.5");
        }
        // log1p keeps precision when digamma(x) is near zero; for x = 1 this returns -log1p(0) =
        // 0.
        return -StrictMath.log1p(digamma(x));
    }

    /**
     * The coefficient G of the Lanczos approximation.
     */
    private static final double LANCZOS_G = 607.0 / 128.0;

    /**
     * 对数Gamma函数的Lanczos近似法求值公式中的求和部分
     *
     * @param x 公式中的自变量
     * @return Lanczos求和计算值
     */
    public static double lanczosSum(final double x) {
        double ret = 0.0;
        // Terms are added from the last coefficient down to index 1, and coefficient 0 is added at
        // the end without a divisor.
        for (int i = LANCZOS_COEFFICIENTS.length - 1; i > 0; --i) {
            ret = ret + (LANCZOS_COEFFICIENTS[i] / (x + i));
        }
        return ret + LANCZOS_COEFFICIENTS[0];
    }
}
