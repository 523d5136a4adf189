package bravevex.lonicera.util2;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 带小数位运算的计算器
 */
public class DecimalCalc {
    private BigDecimal decimal;

    public DecimalCalc(double value) {
        // Double.toString gives the shortest decimal form, so 0.1 is held as exactly 0.1 and not
        // as its longer binary expansion.
        this.decimal = new BigDecimal(Double.toString(value));
    }

    public DecimalCalc abs() {
        decimal = decimal.abs();
        return this;
    }

    public DecimalCalc multiply(double value) {
        BigDecimal v = new BigDecimal(Double.toString(value));
        decimal = decimal.multiply(v);
        return this;
    }

    public DecimalCalc setScale(int newScale) {
        // DOWN truncates toward zero: 1.239 becomes 1.23 at scale 2, and -1.239 becomes -1.23.
        decimal = decimal.setScale(newScale, RoundingMode.DOWN);
        return this;
    }

    public double toDouble() {
        return decimal.doubleValue();
    }

    public DecimalCalc divide(double value) {
        BigDecimal v = new BigDecimal(Double.toString(value));
        // The quotient is cut to 20 decimal places toward zero, and a zero divisor throws
        // ArithmeticException.
        decimal = decimal.divide(v, 20, RoundingMode.DOWN);
        return this;
    }

    public DecimalCalc subtract(double value) {
        BigDecimal v = new BigDecimal(Double.toString(value));
        decimal = decimal.subtract(v);
        return this;
    }

}
