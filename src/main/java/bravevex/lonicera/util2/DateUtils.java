/*
 * Computes instants and comparisons with java.util.Calendar in the default time zone and locale.
 * Most of the logic is built around a monthly cycle that starts on a chosen day of the month. The
 * public setters move a Calendar in place: to the start or end of a day, to the start or end of
 * the cycle, or to a week boundary. The getters create a Calendar for "now" or for given fields,
 * apply one of these setters and return epoch millis. Months are 0-based as in Calendar.MONTH. A
 * day larger than a month's length is clamped to that month's last day by setDayOfMonthClamped.
 */
package bravevex.lonicera.util2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日期相关工具类
 */
public class DateUtils {


    /**
     * Returns the start of the most recent `day` on or before today. For example, if today is the
     * 10th, day 15 gives 00:00 on the 15th of last month, and day 5 gives 00:00 on the 5th of this
     * month.
     */
    public static long getDayOfMonthMillis(int day) {
        Calendar calendar = Calendar.getInstance();
        setDayOfMonthStart(calendar, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the end of the cycle that contains today. If today is the 10th and day is 15, the
     * result is 23:59:59.999 on the 14th of this month. If today is the 20th, the result is the
     * same time on the 14th of next month.
     */
    public static long getDayOfMonthEndMillis(int day) {
        Calendar calendar = Calendar.getInstance();
        setDayOfMonthEnd(calendar, day);
        return calendar.getTimeInMillis();
    }

    /**
     * The field is read in the default time zone, so the same instant can give different days on
     * devices set to different zones.
     */
    public static int getDayOfMonth(long millisUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisUTC);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getMonth(long millisUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisUTC);
        return calendar.get(Calendar.MONTH);
    }

    public static int getYear(long millisUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisUTC);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Compares the local year, month and day fields, so 23:59 and 00:01 on either side of local
     * midnight count as different days.
     */
    public static boolean isSameDay(long millisUTC1, long millisUTC2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(millisUTC1);
        int year1 = calendar1.get(Calendar.YEAR);
        int month1 = calendar1.get(Calendar.MONTH);
        int day1 = calendar1.get(Calendar.DAY_OF_MONTH);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(millisUTC2);
        int year2 = calendar2.get(Calendar.YEAR);
        int month2 = calendar2.get(Calendar.MONTH);
        int day2 = calendar2.get(Calendar.DAY_OF_MONTH);
        return (year1 == year2) && (month1 == month2) && (day1 == day2);
    }

    public static boolean isSameMonth(long millisUTC1, long millisUTC2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(millisUTC1);
        int year1 = calendar1.get(Calendar.YEAR);
        int month1 = calendar1.get(Calendar.MONTH);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(millisUTC2);
        int year2 = calendar2.get(Calendar.YEAR);
        int month2 = calendar2.get(Calendar.MONTH);
        return (year1 == year2) && (month1 == month2);
    }

    public static boolean isSameYear(long millisUTC1, long millisUTC2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(millisUTC1);
        int year1 = calendar1.get(Calendar.YEAR);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(millisUTC2);
        int year2 = calendar2.get(Calendar.YEAR);
        return year1 == year2;
    }

    /**
     * The set() call is lenient, so an overflowing day moves into the next month, and
     * setDayOfMonthStart then steps back. For example, (2023, 1, 30) first becomes March 2;
     * because 2 < 30 it goes back to February and is clamped to the 28th, so the method returns
     * 28.
     */
    public static int getDaysInMonth(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        setDayOfMonthStart(calendar, day);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 以指定日期所在周期（从某月day号到下月day号前一天）计算周期内的天数。
     */
    public static int getDaysInRange(int year, int month, int day) {
        // Example: (2024, 0, 15) runs from 00:00 on January 15 to 23:59:59.999 on February 14.
        // getDaysBetween counts both ends, which gives 31.
        return getDaysBetween(getDayStartMillis(year, month, day), getEndOfMonthDay(year, month, day));
    }

    /**
     * Steps one day at a time from the earlier instant while it is still no later than the later
     * instant, so both ends are counted. Equal inputs give 1, and 00:00 to 23:59 of the same day
     * also gives 1. The result is negative when the first argument is the later one, and the time
     * taken grows with the number of days.
     */
    public static int getDaysBetween(long millisUTC1, long millisUTC2) {
        long minMillis = Math.min(millisUTC1, millisUTC2);
        long maxMillis = Math.max(millisUTC1, millisUTC2);
        int days = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(minMillis);

        while (calendar.getTimeInMillis() <= maxMillis) {
            days++;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return millisUTC1 <= millisUTC2 ? days : -days;
    }

    /**
     * Only the year and month fields are used. January 31 to February 1 gives 1, and the result is
     * negative when the second instant falls in an earlier month.
     */
    public static int getMonthsBetween(long millisUTC1, long millisUTC2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(millisUTC1);
        int year1 = calendar1.get(Calendar.YEAR);
        int month1 = calendar1.get(Calendar.MONTH);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(millisUTC2);
        int year2 = calendar2.get(Calendar.YEAR);
        int month2 = calendar2.get(Calendar.MONTH);
        return (year2 - year1) * 12 + month2 - month1;
    }

    /**
     * The first check uses millisUTC1 as given; later checks use the end of the next day. A later
     * day is therefore included only if millisUTC2 reaches its 23:59:59.999. From Jan 1 10:00 to
     * Jan 3 12:00 this gives the ends of Jan 1 and Jan 2. If the first instant is after the
     * second, the list is empty.
     */
    public static List<Long> getDayTimestamps(long millisUTC1, long millisUTC2) {
        List<Long> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisUTC1);

        while (calendar.getTimeInMillis() <= millisUTC2) {
            setEndOfDay(calendar);
            result.add(calendar.getTimeInMillis());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return result;
    }

    /**
     * Each pass moves the calendar to the end of the cycle containing its current position, adds
     * that instant, then advances one month. Only the first check uses millisUTC1 as given; every
     * later check uses the previous cycle end plus one month.
     */
    public static List<Long> getMonthTimestampsOnDay(long millisUTC1, long millisUTC2, int day) {
        List<Long> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisUTC1);

        while (calendar.getTimeInMillis() <= millisUTC2) {
            setDayOfMonthEnd(calendar, day);
            result.add(calendar.getTimeInMillis());
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }

    /**
     * Calendar is lenient, so an out-of-range day rolls over: day 0 gives the last day of the
     * previous month.
     */
    public static long getEndOfDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        setEndOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    public static long getStartOfDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        setStartOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * Works like getDayOfMonthMillis, but starts from the given date instead of now. It steps back
     * a month only when set() overflowed, as in getDaysInMonth.
     */
    public static long getDayStartMillis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        setDayOfMonthStart(calendar, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Applies rollToMonthDay to the given date instead of to now; see that method for how month
     * and year are chosen.
     */
    public static long getEndMillisOfMonthDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        rollToMonthDay(calendar, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the end of the cycle that begins on the given date. For (2024, 0, 15) the result is
     * 23:59:59.999 on February 14, 2024.
     */
    public static long getEndOfMonthDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        setDayOfMonthEnd(calendar, day);
        return calendar.getTimeInMillis();
    }

    /**
     * 以指定日期为基准，获取指定月份某日的开始时间
     */
    public static long getMonthDayStartMillis(int year, int month, int day) {
        // Example: from March 10, 2024 with day 15, the cycle start is February 15, 2024. For
        // month 5, February comes before June, so the result is June 15, 2023. For month 0, the
        // result is January 15, 2024.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        setMonthWithDay(calendar, month, day);
        return calendar.getTimeInMillis();
    }

    public static long getStartOfToday() {
        Calendar calendar = Calendar.getInstance();
        setStartOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    public static long getEndOfToday() {
        Calendar calendar = Calendar.getInstance();
        setEndOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    public static long getYesterdayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        setStartOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    public static long getYesterdayEnd() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        setEndOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns -1 when day is zero or negative; otherwise it returns 23:59:59.999 today.
     */
    public static long getEndOfTodayIfPositive(int day, boolean compareWithToday) {
        if (day <= 0) {
            return -1;
        }

        return getEndOfToday();
    }

    /**
     * @return 上个月的月份
     */
    public static int getLastMonth() {
        // Returns a 0-based month, so it gives 11 when the current month is January.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -1);
        return DateUtils.getMonth(calendar.getTimeInMillis());
    }

    public static int getCurrentYear() {
        return getYear(System.currentTimeMillis());
    }

    public static boolean isToday(long millisUTC) {
        return isSameDay(System.currentTimeMillis(), millisUTC);
    }

    /**
     * Moves the given instant forward one day and checks whether that lands on today.
     */
    public static boolean isYesterday(long millisUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisUTC);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return isSameDay(System.currentTimeMillis(), calendar.getTimeInMillis());
    }

    public static boolean isTomorrow(long millisUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisUTC);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return isSameDay(System.currentTimeMillis(), calendar.getTimeInMillis());
    }

    /**
     * Returns the 0-based month in which the current cycle started. If today is the 10th and day
     * is 15, it returns last month.
     */
    public static int getMonthOfDay(int day) {
        Calendar calendar = Calendar.getInstance();
        setDayOfMonthStart(calendar, day);
        return getMonth(calendar.getTimeInMillis());
    }

    /**
     * Returns the year chosen by setMonthWithDay. On March 10, 2024 with day 15 and month 5, that
     * is 2023.
     */
    public static int getYearOfMonthDay(int month, int day) {
        Calendar calendar = Calendar.getInstance();
        setMonthWithDay(calendar, month, day);
        return getYear(calendar.getTimeInMillis());
    }

    public static int getMonthOfDayAt(long millisUTC, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisUTC);
        setDayOfMonthStart(calendar, day);
        return getMonth(calendar.getTimeInMillis());
    }

    /**
     * @return 周开始时间
     */
    public static long getWeekStartMillis(int firstDayOfWeek) {
        // firstDayOfWeek must be a Calendar.DAY_OF_WEEK value from 1 (SUNDAY) to 7, because
        // setWeekStart stops only when the day matches. Today counts as the week start if it
        // already matches.
        Calendar calendar = Calendar.getInstance();
        setWeekStart(calendar, firstDayOfWeek);
        return calendar.getTimeInMillis();
    }

    /**
     * The given time is first moved to the start of its own week, so any instant inside a week
     * gives 00:00 on the first day of the week before.
     */
    public static long getPreviousWeekStart(long weekStartTime, int firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(weekStartTime);

        setWeekStart(calendar, firstDayOfWeek);
        calendar.add(Calendar.DAY_OF_WEEK, -7);
        return calendar.getTimeInMillis();
    }

    /**
     * @return 周结束时间
     */
    public static long getWeekEndMillis(int firstDayOfWeek) {
        // Walks forward to the day before firstDayOfWeek; SUNDAY (1) wraps round to SATURDAY (7).
        Calendar calendar = Calendar.getInstance();
        setWeekEnd(calendar, firstDayOfWeek);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取上个月的某一天的日末尾
     *
     * @param day              每月的特定某一天，超过当月天数时取当月最后一天
     * @param dayInculdeToday, 这天是否包含今天（比如，今天是16号，day是20号时，这个参数，表示是否包含本月16号的这个时间点）
     */
    public static long getPreviousMonthDayEnd(int day, boolean dayInculdeToday) {
        // Example with today the 16th. Day 20 with the flag set gives the end of the 20th of last
        // month; without the flag it gives the end of the 19th of last month. Day 16 with the flag
        // gives the 16th of last month; without it, 20 is not greater than 16, so it gives the end
        // of the 15th of this month.
        if (day <= 0) {
            return -1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        if (dayInculdeToday) {
            if (day >= today) {
                // Moving to the 1st before going back a month means setDayOfMonthClamped then
                // clamps against the previous month's length.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -1);
            }
            setDayOfMonthClamped(calendar, day);
        } else {
            if (day > today) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -1);
            }
            setDayOfMonthClamped(calendar, day);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        setEndOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取某一天之后的一毫秒
     */
    public static long getMillisAfterDay(int day, boolean dayInculdeToday) {
        if (day <= 0) {
            return -1;
        }
        // Adding one millisecond to 23:59:59.999 gives 00:00:00.000 of the next day. Without the
        // guard above, the -1 result would become 0.
        return getPreviousMonthDayEnd(day, dayInculdeToday) + 1;
    }

    /**
     * 获取指定月份某日的开始时间
     */
    public static long getMonthDayMillis(int month, int day) {
        // Same as getMonthDayStartMillis, but measured from now.
        Calendar calendar = Calendar.getInstance();
        setMonthWithDay(calendar, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取前一个周期中某一天的日开始时间
     */
    public static long getPreviousMonthDayStart(int day, boolean dayInculdeToday) {
        // Example with today the 16th. Day 20 with the flag goes back two months and gives the
        // start of the 21st; without the flag it gives the start of the 20th two months back. Day
        // 10 with the flag gives the 11th of last month; without it, the 10th of last month.
        if (day <= 0) {
            return -1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        if (dayInculdeToday) {
            if (day < today) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -1);
            } else {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -2);
            }
            setDayOfMonthClamped(calendar, day);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            if (day <= today) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -1);
            } else {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -2);
            }
            setDayOfMonthClamped(calendar, day);
        }

        setStartOfDay(calendar);
        return calendar.getTimeInMillis();
    }


    /**
     * @return 按指定月份和日期推算出的周期结束时间
     */
    public static long getRelativeMonthMillis(int month, int day) {
        // Applies rollToMonthDay to the current time.
        Calendar calendar = Calendar.getInstance();
        rollToMonthDay(calendar, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Moves to the start of the current cycle, then sets its month. If the cycle started in an
     * earlier month than the target, it goes back a year so the result is not later than the cycle
     * start. The day is not clamped again, so with lenient Calendar a 31st moved into a 30-day
     * month rolls into the following month.
     */
    public static void setMonthWithDay(Calendar calendar, int month, int day) {
        setDayOfMonthStart(calendar, day);
        int currentMonth = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.MONTH, month);
        if (currentMonth < month) {
            calendar.add(Calendar.YEAR, -1);
        }
    }

    /**
     * Example: now is March 10, 2024, and day is 1, so the cycle starts on March 1. For month 5,
     * March comes before May, so the calendar is set to May 1, and setDayOfMonthEnd with day 1
     * gives the end of May 31, 2024. For month 2, it goes to February 2025 and ends on the 28th.
     */
    public static void rollToMonthDay(Calendar calendar, int month, int day) {
        setDayOfMonthStart(calendar, day);
        int currentMonth = calendar.get(Calendar.MONTH);
        if (currentMonth < month) {
            calendar.set(Calendar.MONTH, month - 1);
        } else {
            calendar.set(Calendar.MONTH, month - 1);
            calendar.add(Calendar.YEAR, 1);
        }
        setDayOfMonthEnd(calendar, day);
    }

    /**
     * The actual minimum of each field is used, which gives 00:00:00.000 on the calendar's current
     * date.
     */
    public static void setStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
    }

    public static void setEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    /**
     * If today's date is before `day`, the calendar goes to the 1st of the previous month, so the
     * clamp uses that month's length. For example, on March 10 with day 31, the result is February
     * 28 or 29. Otherwise it stays in the current month.
     */
    public static void setDayOfMonthStart(Calendar calendar, int day) {
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        if (today < day) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
        }
        setDayOfMonthClamped(calendar, day);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
    }

    /**
     * Example: day 31 in April becomes 30. The maximum comes from the month the calendar is
     * currently in.
     */
    public static void setDayOfMonthClamped(Calendar calendar, int day) {
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, actualMaximum));
    }

    /**
     * Day 1 ends the cycle on the last day of the current month. A date before `day` ends on day-1
     * of this month, clamped. Otherwise the end is day-1 of next month. For example, January 31
     * with day 31 becomes January 30, and adding a month pins it to February 28 or 29.
     */
    public static void setDayOfMonthEnd(Calendar calendar, int day) {
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        if (today < day) {
            setDayOfMonthClamped(calendar, day - 1);
        } else if (day == 1) {
            int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, actualMaximum);
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, day - 1);
            calendar.add(Calendar.MONTH, 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    /**
     * Subtracting one wraps 0 to 7, so a week starting on SUNDAY ends on SATURDAY. The walk goes
     * forward and counts today if today already matches.
     */
    public static void setWeekEnd(Calendar calendar, int firstDayOfWeek) {
        int lastDayOfWeek = firstDayOfWeek - 1;
        if (lastDayOfWeek == 0) {
            lastDayOfWeek = 7;
        }

        while (calendar.get(Calendar.DAY_OF_WEEK) != lastDayOfWeek) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    public static void setWeekStart(Calendar calendar, int firstDayOfWeek) {
        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
    }
}
