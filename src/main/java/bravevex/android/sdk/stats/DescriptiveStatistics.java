package bravevex.android.sdk.stats;

/**
 * 描述性统计工具
 */
public class DescriptiveStatistics {

    /**
     * The square root of 2, a fairly common quantity.
     */
    private static final double SQRT_2 = StrictMath.sqrt(2.0);
    /**
     * 标准差的最小值
     */
    private static double minStdDev = 0.000001;

    /**
     * 正态函数积分
     *
     * @param mean     均值
     * @param stdDev   标准差
     * @param floatMin 左边界值
     * @param floatMax 右边界值
     * @return 正态函数在floatMin，floatMax的积分
     */
    public static double normalIntegral(final double mean,
                                        final double stdDev,
                                        final double floatMin,
                                        final double floatMax) {
        if (floatMin > floatMax) {
            throw new IllegalArgumentException("x0 > x1:" + floatMin + "," + floatMax);
        }
        // Uses P = 0.5 * (erf((max - mean)/(stdDev*sqrt 2)) - erf((min - mean)/(stdDev*sqrt 2))).
        // Example: mean 0, stdDev 1 and [-1, 1] give about 0.6827.
        final double sdev = stdDev * SQRT_2;
        return 0.5 * ErrorFunction.erfDiff((floatMin - mean) / sdev, (floatMax - mean) / sdev);
    }

    /**
     * 四舍五入到指定小数点位
     *
     * @param value     原数值
     * @param precision 小数点位
     * @return 四舍五入后的数值
     */
    public static double round(final double value, final int precision) {
        // Scales, rounds to a long, then scales back. Example: round(3.14159, 2) goes 314.159 ->
        // 314 -> 3.14. Math.round rounds halves up, so round(-2.5, 0) gives -2.
        double scale = Math.pow(10.0, (double) precision);
        double tmp = Math.round(value * scale);
        return tmp / scale;
    }

    /**
     * 获取数值集合的标准差
     *
     * @param value 数值集合
     * @return 标准差
     */
    public static double stdDev(final double[] value) {
        // Sample standard deviation, dividing by n - 1. One value gives 0, and an empty array
        // gives NaN.
        return Math.sqrt(variance(value));
    }


    /**
     * Returns an estimate for the probability of a value being near a specific number.
     *
     * @param value  数值集合
     * @param target 目标值
     * @return 估算的概率
     */
    public static double probabilityNear(final double[] value, double target) {
        // Any exception, such as one from a null array, yields 0.
        try {
            double valueMean = mean(value);
            double valueSigma = stdDev(value);
            //标准差不为正时使用最小值；积分区间为目标值的[0.5,1.5]倍，目标为0时取[-0.5,0.5]
            if (valueSigma <= 0) {
                valueSigma = minStdDev;
            }
            if (target > 0) {
                return normalIntegral(valueMean, valueSigma, 0.5 * target, 1.5 * target);
            } else if (target < 0) {
                return normalIntegral(valueMean, valueSigma, 1.5 * target, 0.5 * target);
            } else {
                return normalIntegral(valueMean, valueSigma, -0.5, 0.5);
            }
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * 以给定的均值计算指定区域的方差
     *
     * @param value          存储的值
     * @param mean           均值
     * @param begin          区域开始的索引
     * @param length         区域长度
     * @param biasCorrected true则使用无偏估计（除以n-1），否则为总体方差
     * @return 方差；长度为1时为0，长度为0时为{@code Double.NaN}
     */
    public static double varianceAround(final double[] value,
                                        final double mean,
                                        final int begin,
                                        final int length,
                                        final boolean biasCorrected) {
        // An empty range returns NaN. A null array, negative values or an out-of-bounds range
        // throw.
        boolean test = isValidRange(value, begin, length);
        if (test) {
            double ret = 0.0;

            if (length == 1) {
                ret = 0.0;
            } else if (length > 1) {
                // Subtracting (sum of deviations)^2 / n corrects for the given mean differing
                // slightly from the actual sample mean. Example: {1, 2, 3, 4} around 2.5 gives
                // squares summing to 5 and deviations summing to 0, so the result is 5/3 ≈ 1.667
                // bias-corrected and 1.25 otherwise.
                double accum = 0.0;
                double accum2 = 0.0;
                for (int i = begin; i < begin + length; i++) {
                    final double dev = value[i] - mean;
                    accum += dev * dev;
                    accum2 += dev;
                }

                double len = length;
                if (biasCorrected) {
                    ret = (accum - (accum2 * accum2 / len)) / (len - 1.0);
                } else {
                    ret = (accum - (accum2 * accum2 / len)) / len;
                }
            } else {
                ret = Double.NaN;
            }

            return ret;
        } else {
            return Double.NaN;
        }
    }

    /**
     * 计算平均值
     * <p>
     * 该方法调用{@link #sum(double[], int, int)} 前先做边界检查
     * </p>
     *
     * @param v      计算平均值的原始数据集合
     * @param begin  开始的索引 (inclusive)
     * @param length 开始之后将要包含的值数量
     * @return 平均值；长度为{@code 0}时为{@code Double.NaN}
     */
    public static double meanRange(final double[] v, final int begin, final int length) {
        // An empty range returns NaN, and an invalid range throws.
        if (isValidRange(v, begin, length)) {
            double len = length;
            double sum = sum(v, begin, length);
            double xbar = sum / len;

            // 纠正
            double accum = 0.0;
            // The second pass adds the mean deviation from the first estimate, correcting rounding
            // in sum / len. For {1, 2, 3} the first estimate is 2 and the correction is 0.
            for (int i = begin; i < begin + length; i++) {
                double dev = v[i] - xbar;
                accum += dev;
            }
            return xbar + (accum / len);
        } else {
            return Double.NaN;
        }
    }

    /**
     * 计算方差
     *
     * @param v              计算方差的原始数据集合
     * @param begin          初始索引 (inclusive)
     * @param length         初始索引后将要包含的索引数量
     * @param biasCorrected true则使用无偏估计（除以n-1），否则为总体方差
     * @return 方差；长度为1时为0，长度为0时为{@code Double.NaN}
     */
    public static double varianceRange(final double[] v,
                                       final int begin,
                                       final int length,
                                       final boolean biasCorrected) {
        boolean test = isValidRange(v, begin, length);
        if (test) {
            double ret = 0.0;

            if (length == 1) {
                ret = 0.0;
            } else if (length > 1) {
                // Centres on the two-pass mean from meanRange.
                ret = varianceAround(v, meanRange(v, begin, length), begin, length, biasCorrected);
            } else {
                ret = Double.NaN;
            }

            return ret;
        } else {
            return Double.NaN;
        }
    }


    /**
     * 计算方差
     * <p>
     * The set must have at least one element. Below that size the returned
     * value is {@code Double.NaN}.
     * </p>
     *
     * @param values 计算方差的原始数据集合
     * @return 估计方差 ,如果数据集合为空，则方差为 {@code Double.NaN}
     */
    public static double variance(final double[] values) {
        // Bias-corrected over the whole array. One value gives 0, and none gives NaN.
        if (values == null) {
            throw new IllegalArgumentException("values == null");
        }
        return varianceRange(values, 0, values.length, true);
    }


    /**
     * 求和
     *
     * @param v      数据集合
     * @param begin  开始的索引
     * @param length 开始之后将要包含的值数量
     * @return 从{@code begin}开始的{@code length}个连续值之和，长度为{@code 0}时为0
     */
    public static double sum(final double[] v, final int begin, final int length) {
        double sum = 0.0;
        // Empty ranges are allowed here and sum to 0.
        if (checkRange(v, begin, length, true)) {
            for (int i = begin; i < begin + length; i++) {
                sum += v[i];
            }
        } else {
            sum = Double.NaN;
        }
        return sum;
    }

    /**
     * 检查范围
     *
     * @param v       数据集合
     * @param begin   开始的索引
     * @param length  开始之后将要包含的值数量
     * @param emptyOk 长度为0时是否视为有效
     * @return 是否为有效的范围
     */
    private static boolean checkRange(final double[] v,
                                      final int begin,
                                      final int length,
                                      final boolean emptyOk) {

        // Bad arguments throw. A valid empty range returns emptyOk, and any other valid range
        // returns true.
        boolean ret = false;

        if (v == null) {
            throw new IllegalArgumentException("values is null");
        }

        if (begin < 0) {
            throw new IllegalArgumentException("begin < 0");
        }

        if (length < 0) {
            throw new IllegalArgumentException("length < 0");
        }

        if (begin + length > v.length) {
            throw new IllegalArgumentException("begin + length > values.length:" + v.length);
        }

        if (length == 0) {
            ret = emptyOk;
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * 平均值
     *
     * @param values 数据集合
     * @return data 平均值
     */
    public static double mean(final double[] values) {
        if (values == null) {
            throw new IllegalArgumentException("values == null");
        }
        return meanRange(values, 0, values.length);
    }

    /**
     * 检查范围
     *
     * @param v      数据集合
     * @param begin  开始的索引
     * @param length 开始之后拥有值元素的数量
     * @return 如果是有效的范围，则返回 {@code true} ，否则返回 {@code false} 。
     */
    private static boolean isValidRange(final double[] v,
                                        final int begin,
                                        final int length) {
        return checkRange(v, begin, length, false);
    }
}
