/*
 * An immutable year, month and day that orders by year, then month, then day. Converting from and
 * to milliseconds goes through one static Calendar that all instances share.
 */
package bravevex.lonicera.model;

import java.util.Calendar;

public class CalendarDate implements Comparable {
    public final int year;
    public final int month;
    public final int day;

    /**
     * Shared by the millisecond constructor and `toMillis` of every instance. Each use overwrites
     * the fields set by the previous one.
     */
    public static Calendar calendar = Calendar.getInstance();

    public CalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * `month` is Calendar.MONTH, which is zero-based (January is 0). The three-int constructor
     * stores its values as given, so callers must use the same convention for `equals` and
     * comparisons to agree.
     */
    public CalendarDate(long millis) {
        calendar.setTimeInMillis(millis);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Compares field by field and stops at the first difference. For example, (2023, 5, 1) against
     * (2023, 4, 30) returns 1 at the month step.
     */
    public int compareWith(CalendarDate another) {
        if (this.year > another.year) {
            return 1;
        } else if (this.year < another.year) {
            return -1;
        }

        if (this.month > another.month) {
            return 1;
        } else if (this.month < another.month) {
            return -1;
        }

        if (this.day > another.day) {
            return 1;
        } else if (this.day < another.day) {
            return -1;
        }
        return 0;
    }

    public long toMillis() {
        calendar.set(this.year, this.month, this.day);
        return calendar.getTimeInMillis();
    }

    /**
     * Raw Comparable: the argument is cast, so a non-CalendarDate throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareWith((CalendarDate) another);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        CalendarDate other = (CalendarDate) object;
        if (day != other.day) {
            return false;
        }
        if (month != other.month) {
            return false;
        }
        if (year != other.year) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes all three fields the same way `equals` compares them, so equal dates get equal
        // hashes.
        int result = 31 + day;
        result = 31 * result + month;
        result = 31 * result + year;
        return result;
    }

}
