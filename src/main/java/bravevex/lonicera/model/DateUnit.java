package bravevex.lonicera.model;

/**
 * Unit of a period: a statistic's range or a product's duration (ProductInfo.dateUnit, read from
 * the server as an int).
 */
public enum DateUnit {
    NONE(0),
    WEEK(1),
    MONTH(2),
    YEAR(3);

    public final int value;

    DateUnit(int value) {
        this.value = value;
    }

    public static DateUnit fromValue(int value) {
        for (DateUnit unit : values()) {
            if (unit.value == value) {
                return unit;
            }
        }
        throw new IllegalArgumentException("unknown value:" + value);
    }
}
