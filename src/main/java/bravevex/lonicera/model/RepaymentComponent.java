/*
 * Two parts of a repayment, principal as code 1 and charge as code 2, with fromValue rejecting any
 * other code.
 */
package bravevex.lonicera.model;

public enum RepaymentComponent {
    /**
     * 还金额
     */
    PRINCIPAL(1),

    /**
     * 还利息
     */
    CHARGE(2);

    public final int value;

    RepaymentComponent(int value) {
        this.value = value;
    }

    public static RepaymentComponent fromValue(int value) {
        switch (value) {
            case 1:
                return PRINCIPAL;
            case 2:
                return CHARGE;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }
}
