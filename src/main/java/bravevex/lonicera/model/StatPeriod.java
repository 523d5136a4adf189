/*
 * Maps the yearly and monthly statistics periods to the int values 1 and 2 and back, rejecting any
 * other value.
 */
package bravevex.lonicera.model;

public enum StatPeriod {
    YEAR(1),
    MONTH(2);

    public final int value;

    private StatPeriod(int value) {
        this.value = value;
    }

    public static StatPeriod fromValue(int value) {
        switch (value) {
            case 1:
                return YEAR;
            case 2:
                return MONTH;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }
}
