/*
 * Set of ints stored as a list of CharRanges, decoded from a count followed by that many ranges.
 * contains uses binary search, which relies on the ranges being sorted and non-overlapping. The
 * iterator returns every value of every range in list order, and its remove can shrink, delete or
 * split the range just read. Equality compares the range list.
 */
package bravevex.parser.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 子范围集合
 */
public class RangeSet implements Serializable, Iterable<Integer>, Codec {

    /**
     * For example "2|48|57|97|122|" gives [0-9a-z]; ranges keep their input order, and a count of
     * zero or less gives an empty set.
     */
    public static Decoder<RangeSet> CODEC = new Decoder<RangeSet>() {
        @Override
        public RangeSet decode(FieldReader data) {
            int count = data.readInt();
            if (count <= 0) {
                return new RangeSet();
            }
            RangeSet rs = new RangeSet();
            rs.size = count;
            for (int i = 0; i < count; i++) {
                rs.ranges.add(CharRange.CODEC.decode(data));
            }
            return rs;
        }
    };

    /**
     * On this LinkedList each get(mid) walks the list, so a binary-search probe costs linear time.
     */
    private List<CharRange> ranges = new LinkedList<>();
    /**
     * The number of ranges, set only by the decoder. toString reads the range list instead.
     */
    private int size = 0;

    /**
     * With ranges [0-9, a-z], looking up 'c' (99): mid=0 gives 99>57 so min=1; mid=1 gives
     * 97<=99<=122, returning 1. A value in no range ends at -1.
     */
    private int findIndex(int value) {
        if (ranges.isEmpty()) {
            return -1;
        }
        int min = 0, max = ranges.size() - 1;
        while (min <= max) {
            int mid = min + (max - min) / 2;
            CharRange range = ranges.get(mid);
            if (value < range.start) {
                max = mid - 1;
            } else if (value > range.end) {
                min = mid + 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    public boolean contains(int value) {
        return findIndex(value) != -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RangeSet other = (RangeSet) obj;
        if (ranges == null) {
            if (other.ranges != null) {
                return false;
            }
        } else if (!ranges.equals(other.ranges)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ranges == null) ? 0 : ranges.hashCode());
        return result;
    }

    /**
     * RangeSet拥有迭代器
     */
    @Override
    public Iterator<Integer> iterator() {
        return new RangeIterator();
    }

    @Override
    public String toString() {
        // One range is quoted, as 'a-z'; otherwise ranges are joined in brackets, as [0-9a-z], and
        // an empty set gives "[]".
        if (ranges.size() == 1) {
            return "'" + ranges.get(0).toString() + "'";
        }
        StringBuffer buffer = new StringBuffer("[");
        for (int i = 0; i < ranges.size(); i++) {
            buffer.append(ranges.get(i));
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * 范围迭代器
     */
    private final class RangeIterator implements Iterator {
        /**
         * The next value is ranges[rangeIndex].start+offset; lastValue and lastRange record the
         * last value returned for remove, and -1 means remove is not allowed.
         */
        private int rangeIndex;
        private int offset;
        private int lastValue;
        private int lastRange;

        public RangeIterator() {
            reset();
        }

        private void reset() {
            rangeIndex = 0;
            offset = 0;
            lastRange = -1;
        }

        /**
         * For range 5-6, offset goes 0 to 1, and then the cursor moves to the next range at offset
         * 0.
         */
        private void advance() {
            CharRange range = ranges.get(rangeIndex);
            if (range.start + offset + 1 <= range.end) {
                offset++;
            } else {
                rangeIndex++;
                offset = 0;
            }
        }

        public Integer nextValue() {
            if (rangeIndex >= ranges.size()) {
                throw new NoSuchElementException();
            }
            int value = ranges.get(rangeIndex).start + offset;
            this.lastValue = value;
            lastRange = rangeIndex;
            advance();
            return value;
        }

        @Override
        public boolean hasNext() {
            return rangeIndex < ranges.size();
        }

        @Override
        public void remove() {
            // remove is allowed only once after each value returned.
            if (lastRange == -1) {
                throw new IllegalStateException();
            }
            CharRange range = ranges.get(lastRange);
            // The cursor has already left this range, so lastValue was its end. A single-value
            // range such as 4-4 is deleted, and rangeIndex moves back so the cursor stays on the
            // same following range; 5-6 after returning 6 becomes 5-5.
            if (lastRange < rangeIndex) {
                if (range.start == range.end) {
                    ranges.remove(lastRange);
                    rangeIndex--;
                } else if (range.start == lastValue) {
                    range.start = range.start + 1;
                } else if (range.end == lastValue) {
                    range.end = range.end - 1;
                } else {
                    ranges.remove(lastRange);
                    ranges.add(lastRange, new CharRange(range.start, lastValue - 1));
                    ranges.add(lastRange + 1, new CharRange(lastValue + 1, range.end));
                    rangeIndex++;
                }
            } else {
                // The cursor is still inside this range. For 5-9 after returning 5 (offset 1), the
                // range becomes 6-9 with offset 0, so 6 comes next. After returning 7 (offset 3),
                // it splits into [5-6, 8-9] and the cursor moves to 8 at offset 0.
                if (range.start == lastValue) {
                    range.start++;
                    offset--;
                } else if (range.start < lastValue) {
                    ranges.remove(lastRange);
                    ranges.add(lastRange, new CharRange(range.start, lastValue - 1));
                    ranges.add(lastRange + 1, new CharRange(lastValue + 1, range.end));
                    rangeIndex++;
                    offset = 0;
                }
            }
            // Cleared so a second remove without next throws.
            lastRange = -1;
        }

        @Override
        public Object next() {
            return nextValue();
        }
    }
}
