/*
 * One handling-charge kind, stored as an integer code. fromCode maps code 1 back and throws
 * IllegalArgumentException for any other value.
 */
package bravevex.lonicera.model;

public enum HandingChargeType {
    HANDING_CHARGE(1);

    public final int code;

    HandingChargeType(int code) {
        this.code = code;
    }

    public static HandingChargeType fromCode(int code) {
        switch (code) {
            case 1:
                return HANDING_CHARGE;
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }
}
