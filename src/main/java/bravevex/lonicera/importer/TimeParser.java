/*
 * Converts a date-time text from a bill file into epoch milliseconds by trying methods in turn. It
 * first looks for a 13-digit run (milliseconds) or a 10-digit run (seconds). Next it tries the
 * default-locale DateFormat styles. Last, it applies a regex-based pass that pulls a
 * year-month-day triple out of the text and then an optional hour, minute and second from the text
 * after it. The extract helpers all split on non-digit characters, so any single separator works.
 * DateParseException signals that nothing matched.
 */
package bravevex.lonicera.importer;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeParser {

    /**
     * Empty input, no date triple, or a triple with an empty part all end in DateParseException.
     */
    public static long parseTime(String str) throws DateParseException {
        if (TextUtils.isEmpty(str)) {
            throw new DateParseException();
        }

        // The 13-digit check runs first because any 13-digit run also contains a 10-digit run,
        // which would be read wrongly as seconds.
        String time13bitStr = find13DigitTimestamp(str);
        if (!TextUtils.isEmpty(time13bitStr)) {
            return Long.valueOf(time13bitStr);
        }

        String time10bitStr = find10DigitTimestamp(str);
        if (!TextUtils.isEmpty(time10bitStr)) {
            // Ten digits are seconds, so for example "1600000000" becomes 1600000000000 ms.
            return Long.valueOf(time10bitStr) * 1000;
        }

        // A ParseException here only means no locale format fit; the regex pass below is then
        // tried.
        try {
            return parseWithLocaleFormats(str);
        } catch (ParseException ignored) {
        }

        // The calendar starts at the current instant, and any field not set below keeps its
        // current value.
        Calendar calendar = Calendar.getInstance();
        // Example: for "2023/1/5 08:30:15" the date text is "2023/1/5", giving year "2023", month
        // "1" and day "5".
        String dateStr = findDateText(str);
        if (TextUtils.isEmpty(dateStr)) {
            throw new DateParseException();
        }

        String yearStr = extractYear(dateStr);
        String monthStr = extractMonth(dateStr);
        String dayStr = extractDay(dateStr);
        if (TextUtils.isEmpty(yearStr) || TextUtils.isEmpty(monthStr) || TextUtils.isEmpty(dayStr)) {
            throw new DateParseException();
        }

        // Calendar months start at 0, so month "1" is stored as 0.
        calendar.set(Integer.valueOf(yearStr), Integer.valueOf(monthStr) - 1, Integer.valueOf(dayStr));

        String timeStr = null;
        // Only text after the end of dateStr is searched, so the date's own
        // digits are not read as hours and minutes.
        int dateEnd = str.indexOf(dateStr) + dateStr.length();
        if (str.length() > dateEnd) {
            timeStr = findTimeText(str.substring(dateEnd));
        }
        if (!TextUtils.isEmpty(timeStr)) {
            String hourStr = extractHour(timeStr);
            String minuteStr = extractMinute(timeStr);
            String secondStr = extractSecond(timeStr);

            // Hour and minute are set only as a pair. In the example, "08:30:15" gives 8, 30 and
            // 15, since Integer.valueOf accepts the leading zero.
            if (!TextUtils.isEmpty(hourStr) && !TextUtils.isEmpty(minuteStr)) {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hourStr));
                calendar.set(Calendar.MINUTE, Integer.valueOf(minuteStr));
            }

            if (!TextUtils.isEmpty(secondStr)) {
                calendar.set(Calendar.SECOND, Integer.valueOf(secondStr));
            }
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Formats use the default locale and are tried from the default style to FULL, date-time
     * before date-only; the first successful parse wins.
     */
    private static long parseWithLocaleFormats(String str) throws ParseException {
        List<DateFormat> formats = new ArrayList<>();

        formats.add(SimpleDateFormat.getDateTimeInstance());
        formats.add(SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));
        formats.add(SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG));
        formats.add(SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL));

        formats.add(SimpleDateFormat.getDateInstance());
        formats.add(SimpleDateFormat.getDateInstance(DateFormat.SHORT));
        formats.add(SimpleDateFormat.getDateInstance(DateFormat.LONG));
        formats.add(SimpleDateFormat.getDateInstance(DateFormat.FULL));


        for (int i = 0; i < formats.size(); i++) {
            try {
                return formats.get(i).parse(str).getTime();
            } catch (ParseException ignored) {
            }
        }
        // Reached only when every format failed; the message is the input text, with error offset
        // 0.
        throw new ParseException(str, 0);
    }

    private static String findDateText(String str) {
        // Four digits, one non-digit, one or two digits, one non-digit, then one or two digits;
        // the first such run is returned.
        Matcher matcher = Pattern.compile("[0-9]{4}[^0-9][0-9]{1,2}[^0-9][0-9]{1,2}").matcher(str);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Returns the digits before the first non-digit, or null when there is no separator.
     */
    private static String extractYear(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        int index = -1;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                continue;
            }
            index = i;
            break;
        }

        if (index != -1) {
            return str.substring(0, index);
        }

        return null;
    }

    /**
     * Returns the text between the first and second non-digit, or null unless both exist.
     */
    private static String extractMonth(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        int startIndex = -1;
        int endIndex = -1;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                continue;
            }
            if (startIndex == -1) {
                startIndex = i;
                continue;
            }

            endIndex = i;
            break;
        }

        if (startIndex != -1 && endIndex != -1) {
            return str.substring(startIndex + 1, endIndex);
        }

        return null;
    }

    /**
     * Returns everything after the second non-digit; the date match ends with the day, so nothing
     * follows it.
     */
    private static String extractDay(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        int startIndex = -1;
        int endIndex = -1;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                continue;
            }
            if (startIndex == -1) {
                startIndex = i;
                continue;
            }
            endIndex = i;
            break;
        }

        if (startIndex != -1 && endIndex != -1) {
            return str.substring(endIndex + 1);
        }

        return null;
    }

    private static String findTimeText(String str) {
        // One or two digits followed by one or two groups of a separator and one or two digits, so
        // it matches both "08:30" and "08:30:15".
        Matcher matcher = Pattern.compile("[0-9]{1,2}([^0-9][0-9]{1,2}){1,2}").matcher(str);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }


    /**
     * 提取小时字符串
     */
    private static String extractHour(String str) {
        // Digits before the first separator; the same approach as extractYear.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        int index = -1;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                continue;
            }
            index = i;
            break;
        }

        if (index != -1) {
            return str.substring(0, index);
        }

        return null;
    }

    /**
     * 提取分钟字符串
     */
    private static String extractMinute(String str) {
        // With two separators this returns the middle part; with one it returns the rest, so
        // "08:30" gives "30".
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        //找到前两个非数字的字符位置
        int firstIndex = -1;
        int secondIndex = -1;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                continue;
            }
            if (firstIndex == -1) {
                firstIndex = i;
                continue;
            }

            secondIndex = i;
            break;
        }

        if (firstIndex != -1 && secondIndex != -1) {
            return str.substring(firstIndex + 1, secondIndex);
        }

        if (firstIndex != -1 && secondIndex == -1) {
            return str.substring(firstIndex + 1);
        }

        return null;
    }

    /**
     * 提取秒字符串
     */
    private static String extractSecond(String str) {
        // Needs two separators; "08:30" gives null, and "08:30:15" gives "15".
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        //找到前两个非数字的字符位置
        int firstIndex = -1;
        int secondIndex = -1;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                continue;
            }
            if (firstIndex == -1) {
                firstIndex = i;
                continue;
            }

            secondIndex = i;
            break;
        }

        if (firstIndex != -1 && secondIndex != -1) {
            return str.substring(secondIndex + 1);
        }

        return null;
    }

    private static String find13DigitTimestamp(String str) {
        Matcher matcher = Pattern.compile("[0-9]{13}").matcher(str);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    private static String find10DigitTimestamp(String str) {
        Matcher matcher = Pattern.compile("[0-9]{10}").matcher(str);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

}
