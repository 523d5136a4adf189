/*
 * Does decimal comparison, rounding, arithmetic and formatting for doubles. Each value is turned
 * into a BigDecimal through Double.toString, so the shortest decimal text of the double is used,
 * not its exact binary value; for example, 0.1 becomes exactly 0.1. Results are turned back into
 * double with doubleValue().
 */
package bravevex.lonicera.util2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * 关于小数的工具类
 */
public class DecimalUtils {

    /**
     * 判断两个数字是否相等。
     * <p>
     * 示例：
     * System.out.println(isEqual(5, 5.01));  ---> false
     * System.out.println(isEqual(5.100, 5.1));  ---> true
     */
    public static final boolean isEqual(double number1, double number2) {
        // NaN or an infinity becomes text that BigDecimal rejects, so these inputs throw
        // NumberFormatException.
        String n1 = String.valueOf(number1);
        String n2 = String.valueOf(number2);
        return isNumericEqual(n1, n2);
    }

    public static final boolean isNumericEqual(String n1, String n2) {
        BigDecimal bd1 = new BigDecimal(n1);
        BigDecimal bd2 = new BigDecimal(n2);
        // compareTo ignores scale, so "5.100" equals "5.1" here, whereas BigDecimal.equals would
        // say they differ.
        return bd1.compareTo(bd2) == 0;
    }

    public static double round(double number, int resultdecimalPlacesNumbers) {
        BigDecimal bd = new BigDecimal(Double.toString(number));
        // HALF_UP is applied to the decimal text, so round(2.675, 2) gives 2.68. Rounding the
        // binary value, which is slightly below 2.675, would give 2.67.
        bd = bd.setScale(resultdecimalPlacesNumbers, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * 获取两个数的差的绝对值。
     */
    public static double getAbsDifference(double number1, double number2) {
        BigDecimal b1 = new BigDecimal(Double.toString(number1));
        BigDecimal b2 = new BigDecimal(Double.toString(number2));
        return b1.subtract(b2).abs().doubleValue();
    }

    /**
     * @param maxDecimalNumbers 最大小数位数
     * @return 误差不超过10的-maxDecimalNumbers次方时，保留最少小数位数后的值；都不满足时返回原值。
     */
    public static double roundToMinPrecision(double number, int maxDecimalNumbers) {
        // Tries 1, 2 and so on up to maxDecimalNumbers decimal places, and returns the first
        // rounding whose error is at most 10^-max. For example, 1.2001 with max 3 gives 1.2,
        // because the error 0.0001 is within 0.001. With max 2, 1.26 is not close enough at one
        // place (1.3 is off by 0.04), but two places give 1.26.
        if (maxDecimalNumbers <= 0) {
            throw new IllegalArgumentException("devDecimalDigits must>0.");
        }

        //最小精度
        double min = Math.pow(10, -maxDecimalNumbers);

        for (int i = 1; i <= maxDecimalNumbers; i++) {
            BigDecimal b = new BigDecimal(Double.toString(number));
            double rtnumber = b.setScale(i, RoundingMode.HALF_UP).doubleValue();
            double difference = getAbsDifference(number, rtnumber);
            if (difference <= min) {
                return rtnumber;
            }
        }
        return number;
    }

    /**
     * 精确的除法，返回结果的绝对值。
     */
    public static double divideAbs(double number1, double number2) {
        BigDecimal b1 = new BigDecimal(Double.toString(number1));
        BigDecimal b2 = new BigDecimal(Double.toString(number2));
        // The quotient keeps 20 decimal places, rounded HALF_UP, before the conversion to double.
        // A zero divisor throws ArithmeticException.
        BigDecimal len = b1.divide(b2, 20, RoundingMode.HALF_UP);
        return len.abs().doubleValue();
    }

    /**
     * 乘法，返回结果的绝对值。
     */
    public static double multiplyAbs(double number1, double number2) {
        BigDecimal b1 = new BigDecimal(Double.toString(number1));
        BigDecimal b2 = new BigDecimal(Double.toString(number2));
        BigDecimal len = b1.multiply(b2);
        return len.abs().doubleValue();
    }

    /**
     * 乘法
     */
    public static double multiply2(double number1, double number2) {
        BigDecimal b1 = new BigDecimal(Double.toString(number1));
        BigDecimal b2 = new BigDecimal(Double.toString(number2));
        BigDecimal len = b1.multiply(b2);
        return len.doubleValue();


    }

    /**
     * 除法
     */
    public static double divide2(double number1, double number2) {
        BigDecimal b1 = new BigDecimal(Double.toString(number1));
        BigDecimal b2 = new BigDecimal(Double.toString(number2));
        BigDecimal len = b1.divide(b2, 20, RoundingMode.HALF_UP);
        return len.doubleValue();
    }

    public static String formatNumber(double number, int maxFractionDigits) {
        // The number format uses the default locale, so the decimal separator may be a comma. This
        // is a maximum number of fraction digits, not a minimum, so trailing zeros are dropped:
        // 1234.5 with 2 gives "1234.5" without grouping separators.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(maxFractionDigits);
        nf.setGroupingUsed(false);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        return nf.format(number);
    }

}
