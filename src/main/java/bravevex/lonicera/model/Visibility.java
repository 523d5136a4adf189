/*
 * Two visibility states with int codes 0 and 1. fromCode converts a code back to its constant and
 * throws IllegalArgumentException for any other value.
 */
package bravevex.lonicera.model;

/**
 * 可见性
 */
public enum Visibility {
    VISIBLE(0),
    INVISIBLE(1);

    public final int code;

    Visibility(int code) {
        this.code = code;
    }

    public static Visibility fromCode(int code) {
        switch (code) {
            case 0: {
                return VISIBLE;
            }
            case 1: {
                return INVISIBLE;
            }
            default: {
                throw new IllegalArgumentException("unknown value:" + code);
            }
        }
    }
}
