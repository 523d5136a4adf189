/*
 * Holds an immutable integer interval with inclusive ends, where a negative end stands for no
 * upper bound. Value equality and a compact text form let it serve as a map key or log value.
 */
package bravevex.lonicera.util2;

/**
 * 整型范围，end是可选项，当end为-1时，表示直到正无穷，即start到正无穷的闭区间
 */
public class IntRange {
    /**
     * 范围起始
     */
    private final int start;
    /**
     * 范围结束，当end为-1时，表示直到正无穷
     */
    private final int end;

    /**
     * 构造一个从0到正无穷的闭区间
     */
    public IntRange() {
        this.start = 0;
        this.end = -1;
    }

    /**
     * 构造一个闭区间
     *
     * @param start 范围起始
     * @param end   范围结束，当end=-1时，表示从start到正无穷大的闭合区间
     */
    public IntRange(int start, int end) {
        if (start < 0) {
            throw new IllegalArgumentException("start must >=0");
        }
        // Bounds are sorted only when both are known, e.g. (5, 2) is stored as 2..5; with a
        // negative end the start is kept and any negative end is stored unchanged.
        if (end >= 0) {
            this.start = Math.min(start, end);
            this.end = Math.max(start, end);
        } else {
            this.start = start;
            this.end = end;
        }
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IntRange intRange = (IntRange) o;
        if (start != intRange.start) {
            return false;
        }
        return end == intRange.end;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(start, end);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(start);
        // Prints 2-5 for a bounded range and 3+ for an open one.
        if (end >= 0) {
            stringBuilder.append("-");
            stringBuilder.append(end);
        } else {
            stringBuilder.append("+");
        }
        return stringBuilder.toString();
    }

}
