/*
 * Checks DateUtils' period bounds against instants that the at helper builds in the default time
 * zone. The periods are a month from a start day, a year from a start month and day, a week for a
 * chosen first weekday, and a month whose start day lies past its length. Each period ends at
 * 23:59:59.999 on the day before the next period starts.
 */
package bravevex.lonicera.util2;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DateUtilsTest {

    private static long at(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        // Without clear, any field not set below would keep the current time's value.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTimeInMillis();
    }

    @Test
    public void monthPeriodRunsFromTheStartDayToTheDayBeforeItNextMonth() {
        assertEquals(at(2024, Calendar.JANUARY, 15, 0, 0, 0, 0), DateUtils.getDayStartMillis(2024, Calendar.JANUARY, 15));
        // Starting 15 January, the next period starts 15 February, so this one ends on 14
        // February. That is 17 days of January (15 to 31) plus 14 of February, 31 in all.
        assertEquals(at(2024, Calendar.FEBRUARY, 14, 23, 59, 59, 999), DateUtils.getEndOfMonthDay(2024, Calendar.JANUARY, 15));
        assertEquals(31, DateUtils.getDaysInRange(2024, Calendar.JANUARY, 15));
        // A period starting on the 1st ends on the last day of the same month.
        assertEquals(at(2024, Calendar.FEBRUARY, 29, 23, 59, 59, 999), DateUtils.getEndOfMonthDay(2024, Calendar.FEBRUARY, 1));
        // 2024 is a leap year, so February holds 29 days.
        assertEquals(29, DateUtils.getDaysInRange(2024, Calendar.FEBRUARY, 1));
    }

    @Test
    public void yearPeriodEndsTheDayBeforeTheStartMonthAndDayOfTheNextYear() {
        assertEquals(at(2024, Calendar.APRIL, 10, 0, 0, 0, 0), DateUtils.getMonthDayStartMillis(2024, Calendar.APRIL, 10));
        assertEquals(at(2025, Calendar.APRIL, 9, 23, 59, 59, 999), DateUtils.getEndMillisOfMonthDay(2024, Calendar.APRIL, 10));
        // A year starting 1 January ends on 31 December of the same year, while one starting 1
        // February ends on 31 January of the next.
        assertEquals(at(2024, Calendar.DECEMBER, 31, 23, 59, 59, 999), DateUtils.getEndMillisOfMonthDay(2024, Calendar.JANUARY, 1));
        assertEquals(at(2025, Calendar.JANUARY, 31, 23, 59, 59, 999), DateUtils.getEndMillisOfMonthDay(2024, Calendar.FEBRUARY, 1));
    }

    @Test
    public void weekBoundsFollowTheFirstDayOfWeek() {
        Calendar wednesday = Calendar.getInstance();
        wednesday.setTimeInMillis(at(2024, Calendar.JANUARY, 17, 10, 30, 0, 0));

        // Each check works on a clone because setWeekStart and setWeekEnd change the Calendar they
        // are given. 17 January 2024 is a Wednesday, so its week runs Monday 15 to Sunday 21 with
        // Monday first, and Sunday 14 to Saturday 20 with Sunday first.
        Calendar calendar = (Calendar) wednesday.clone();
        DateUtils.setWeekStart(calendar, Calendar.MONDAY);
        assertEquals(at(2024, Calendar.JANUARY, 15, 0, 0, 0, 0), calendar.getTimeInMillis());
        calendar = (Calendar) wednesday.clone();
        DateUtils.setWeekEnd(calendar, Calendar.MONDAY);
        assertEquals(at(2024, Calendar.JANUARY, 21, 23, 59, 59, 999), calendar.getTimeInMillis());

        calendar = (Calendar) wednesday.clone();
        DateUtils.setWeekStart(calendar, Calendar.SUNDAY);
        assertEquals(at(2024, Calendar.JANUARY, 14, 0, 0, 0, 0), calendar.getTimeInMillis());
        calendar = (Calendar) wednesday.clone();
        DateUtils.setWeekEnd(calendar, Calendar.SUNDAY);
        assertEquals(at(2024, Calendar.JANUARY, 20, 23, 59, 59, 999), calendar.getTimeInMillis());
    }

    @Test
    public void aLateStartDayStaysInsideShortMonths() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at(2024, Calendar.APRIL, 5, 10, 30, 0, 0));
        // April has 30 days, so a start day of 31 cannot fall in it, and 5 April belongs to the
        // period that began on 31 March.
        DateUtils.setDayOfMonthStart(calendar, 31);
        assertEquals(at(2024, Calendar.MARCH, 31, 0, 0, 0, 0), calendar.getTimeInMillis());

        calendar.setTimeInMillis(at(2024, Calendar.FEBRUARY, 5, 10, 30, 0, 0));
        // From 5 February, a period keyed to the 31st ends on 29 February, the last day of
        // February 2024.
        DateUtils.setDayOfMonthEnd(calendar, 31);
        assertEquals(at(2024, Calendar.FEBRUARY, 29, 23, 59, 59, 999), calendar.getTimeInMillis());
    }
}
