/*
 * An immutable year and month, ordered by year and then by month. equals and hashCode use the same
 * two fields, so they agree with compareTo.
 */
package bravevex.lonicera.model;

import java.util.Calendar;

/**
 * 年月
 */
public class YearMonth implements Comparable {
    public final int year;
    public final int month;

    public YearMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public YearMonth(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        this.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so month does too. toString adds 1 for display.
        this.month = calendar.get(Calendar.MONTH);
    }

    public int compare(YearMonth another) {
        if (this.year > another.year) {
            return 1;
        }
        if (this.year < another.year) {
            return -1;
        }
        if (this.month > another.month) {
            return 1;
        }
        if (this.month < another.month) {
            return -1;
        }
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        // Takes a raw Object. A non-YearMonth argument throws ClassCastException, and null throws
        // NullPointerException inside compare.
        return compare((YearMonth) o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        YearMonth other = (YearMonth) o;
        if (month != other.month) return false;
        return year == other.year;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + month;
        result = prime * result + year;
        return result;
    }

    @Override
    public String toString() {
        // Shows the month counting from 1, e.g. year 5 with month 0 prints "5-1".
        return this.year + "-" + (this.month + 1);
    }
}
