/*
 * Turns numbers, money amounts, percentages and timestamps into display text. Number formatting
 * goes through a fresh default-locale NumberFormat created per call. Currency helpers add a unit
 * only when AppSettings reports that currency symbols are displayed. Most date helpers take their
 * locale from LocaleUtils2.getLocale(context) and either use a fixed SimpleDateFormat pattern or
 * rewrite the locale's MEDIUM date pattern with TextParser. Relative helpers compare against
 * System.currentTimeMillis() through DateUtils, pick a string resource, and fall back to absolute
 * dates; apart from one constant no state is kept, so calls can come in any order.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.text.parser.TextParser;
import bravevex.lonicera.personalized.AppSettings;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FormatUtils
{
  // Used for number conversion
  private static final Double negativeZero = -0.0;

  /**
   * Minimum and maximum fraction digits are both set to the same count, so output is padded as
   * well as rounded: 1.5 with 2 gives "1.50" in an English default locale, and 1234.567 with 2 and
   * groupings gives "1,234.57".
   */
  public static String formatFixedDecimal(double value, int maximumFractionDigits,
      boolean useGroupings)
  {
    // Fixed Decimal formatting, keep the provided no of decimals.
    NumberFormat format = NumberFormat.getInstance();
    format.setGroupingUsed(useGroupings);
    format.setMaximumFractionDigits(maximumFractionDigits);
    format.setMinimumFractionDigits(maximumFractionDigits);
    return format.format(value);
  }

  /**
   * Rejects null, NaN and infinite input with IllegalArgumentException. Whole values print as
   * plain digits (3.0 gives "3"), while fractional values go to formatFixedDecimal without
   * grouping, padded to maximumFractionDigits (2.5 with 2 gives "2.50").
   */
  public static String formatNumber(Number number, int maximumFractionDigits)
  {
    if (number == null)
    {
      throw new IllegalArgumentException("Number must be non-null");
    }

    double value = number.doubleValue();
    if (Double.isInfinite(value) || Double.isNaN(value))
    {
      throw new IllegalArgumentException("Forbidden numeric value: " + value);
    }
    // Checked before the whole-number test because -0.0 == 0L holds, and that test would otherwise
    // print "0".
    if (number.equals(negativeZero))
    {
      return "-0";
    }

    // longValue truncates toward zero and saturates at the long limits, so values beyond that
    // range, such as 1e20, fail the equality test and fall through to NumberFormat.
    long longValue = number.longValue();
    if (value == longValue)
    {
      return Long.toString(longValue);
    }

    return formatFixedDecimal(value, maximumFractionDigits, false);
  }

  /**
   * 格式化小数
   * 
   * @param groupingUsed 是否使用千分位
   * @param number 待格式化的数字
   * @param minimumFractionDigits 最少保留小数位
   * @param maximumFractionDigits 最多保留小数位
   * @return
   */
  public static String formatNumberTrimmed(boolean groupingUsed, double number,
      int minimumFractionDigits, int maximumFractionDigits)
  {
    // The first pass renders exactly maximumFractionDigits digits, so the scan below sees the
    // fraction as it would round.
    NumberFormat format = NumberFormat.getInstance();
    format.setGroupingUsed(groupingUsed);
    format.setMaximumFractionDigits(maximumFractionDigits);
    format.setMinimumFractionDigits(maximumFractionDigits);
    String res = format.format(number);

    int fractionDigits = minimumFractionDigits;
    // Searches for a literal '.' character; if the formatted text has none, fractionDigits falls
    // back to the minimum.
    int startTrim = res.indexOf('.');
    // Trimming runs when a minimum is requested or the magnitude is below 1 (the int cast drops
    // the fraction, so 0.75 and -0.75 give 0). With a minimum of 0 and a magnitude of 1 or more,
    // fractionDigits stays 0 and no decimals are printed, so 12.5 gives "12".
    if (fractionDigits != 0 || (int)(number / 1) == 0)
    {
      if (startTrim >= 0)
      {
        boolean trim = true;
        fractionDigits = 0;
        // Counts fraction digits up to and including the first nonzero one. For 0.5 with max 4 the
        // text is "0.5000", the count stops at 1, and the result is "0.5"; for 0.05 the count is
        // 2, giving "0.05".
        for (int i = startTrim + 1; i < res.length(); i++)
        {
          fractionDigits++;
          if (res.charAt(i) != '0')
          {
            trim = false;
            break;
          }
        }

        // Every fraction digit was zero (0.0 gives "0.0000"), so only the minimum is kept.
        if (trim)
        {
          fractionDigits = minimumFractionDigits;
        }
      }
      else
      {
        fractionDigits = minimumFractionDigits;
      }
    }

    // The maximum never drops below the minimum, so 12.5 with min 2 and max 4 (count 1) becomes
    // "12.50".
    format.setMaximumFractionDigits(Math.max(minimumFractionDigits, fractionDigits));
    format.setMinimumFractionDigits(minimumFractionDigits);
    return format.format(number);
  }

  /**
   * 格式化为“MMM”，比如“2018年1月”就会被格式化为“Jan”
   * 
   * @param context
   * @return
   */
  public static String[] getMonthNames(Context context)
  {
    // Index i is the zero-based Calendar.MONTH value, so element 0 holds January's abbreviation in
    // the context locale.
    String[] months = new String[12];
    for (int i = 0; i < months.length; i++)
    {
      months[i] = formatMonthName(context, i);
    }
    return months;
  }

  /**
   * 格式化为“yyyy”形式的年份
   * 
   * @param time
   * @param locale
   * @return
   */
  public static String formatYear(long time, Locale locale)
  {
    // No time zone is given, so the year is taken in the default time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy", locale);
    return dateFormat.format(new Date(time));
  }

  /**
   * 格式化为“MMM”，比如“2018年1月”就会被格式化为“Jan”
   * 
   * @param monthOfYear
   * @return
   */
  public static String formatMonthName(Context context, int monthOfYear)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    Calendar calendar = Calendar.getInstance(locale);
    // Both fields are set before getTimeInMillis resolves them. Day 1 stops a current date such as
    // the 31st from rolling a shorter month into the next, where February would become March; year
    // and time of day come from now.
    calendar.set(Calendar.MONTH, monthOfYear);
    calendar.set(Calendar.DATE, 1);

    return formatMonthShort(context, calendar.getTimeInMillis());
  }

  /**
   * 格式化为“MMM”，比如“2018年1月”就会被格式化为“Jan”
   * 
   * @param time
   * @return
   */
  public static String formatMonthShort(Context context, long time)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    return formatMonthAbbrev(time, locale);
  }

  /**
   * 格式化为“MMM”，比如“2018年1月”就会被格式化为“Jan”
   * 
   * @param time
   * @param locale
   * @return
   */
  public static String formatMonthAbbrev(long time, Locale locale)
  {
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM", locale);
    return dateFormat.format(new Date(time));
  }

  /**
   * 格式化为不含年份的本地化日期
   * 
   * @param context
   * @param year
   * @param monthOfYear
   * @param dayOfMonth
   * @return
   */
  public static String formatDate(Context context, int year, int monthOfYear, int dayOfMonth)
  {
    // The text comes from formatLocalizedDate, which omits the year. monthOfYear is zero-based,
    // and the time of day stays at the current time.
    Locale locale = LocaleUtils2.getLocale(context);
    Calendar calendar = Calendar.getInstance(locale);
    calendar.set(year, monthOfYear, dayOfMonth);
    return formatLocalizedDate(context, calendar.getTimeInMillis());
  }

  /**
   * 根据locale，格式化为“刚刚，x分钟前”这样类型的文本
   * 
   * @param context
   * @param time
   * @return
   */
  public static String formatTimeAgo(Context context, long time)
  {
    long now = System.currentTimeMillis();
    // Future times are not described relatively and get the medium localized date instead.
    if (time > now)
    {
      return formatDateWithLocale(context, time);
    }

    // Each unit is the floor of the one before, so 90 seconds gives deltaInMinute 1 and the minute
    // string. Months come from DateUtils rather than from dividing days.
    long deltaInSecond = (now - time) / 1000;
    long deltaInMinute = deltaInSecond / 60;
    long deltaInHour = deltaInMinute / 60;
    long deltaInDays = deltaInHour / 24;
    long deltaInWeek = deltaInDays / 7;
    long deltaInMonth = DateUtils.getMonthsBetween(time, now);

    // Branches are tested from the smallest unit up, so each one only sees deltas that failed
    // every earlier threshold.
    if (deltaInSecond < 60)
    {
      return context.getString(R.string.time_just_now);
    }
    else if (deltaInMinute < 60)
    {
      return context.getString(R.string.time_minute_ago, deltaInMinute);
    }
    else if (deltaInHour < 24)
    {
      // Under 24 hours but across midnight reads as yesterday, so 23:30 seen at 01:00 shows
      // "Yesterday", not "1 h ago".
      if (DateUtils.isSameDay(time, now))
      {
        return context.getString(R.string.time_hour_ago, deltaInHour);
      }
      else
      {
        return context.getString(R.string.time_yesterday);
      }
    }
    else if (deltaInDays < 7)
    {
      // Reached from 24 hours up to just under 7 days; for example, 50 hours gives deltaInDays 2.
      return context.getString(R.string.time_day_ago, deltaInDays);
    }
    else if (deltaInWeek < 5)
    {
      // Covers 7 to 34 days (deltaInWeek 1 to 4); a time in another calendar month reads as last
      // month instead of a week count.
      if (DateUtils.isSameMonth(time, now))
      {
        return context.getString(R.string.time_week_ago, deltaInWeek);
      }
      else
      {
        return context.getString(R.string.time_last_month);
      }
    }
    else if (deltaInMonth < 12)
    {
      // Reached at 35 days or more; a previous calendar year reads as last year instead of a month
      // count.
      if (DateUtils.isSameYear(time, now))
      {
        return context.getString(R.string.time_month_ago, deltaInMonth);
      }
      else
      {
        return context.getString(R.string.time_last_year);
      }
    }
    else
    {
      // Twelve or more months apart, the absolute medium date is shown.
      return formatDateWithLocale(context, time);
    }
  }

  /**
   * Produces the medium date, including the year but no clock time; the calendar keeps the current
   * time of day.
   */
  public static String formatDateTime(Context context, int year, int monthOfYear, int dayOfMonth)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    Calendar calendar = Calendar.getInstance(locale);
    calendar.set(year, monthOfYear, dayOfMonth);
    return formatDateWithLocale(context, calendar.getTimeInMillis());
  }

  /**
   * 根据日期选择对应的“第几日”文本资源
   * 
   * @param context
   * @param day
   * @return
   */
  public static String formatOrdinalDay(Context context, int day)
  {
    // Days 1, 2 and 3 each have their own resource, and any other value, including 0 or negatives,
    // uses com_which_day_4. The day is passed as the format argument in all four cases.
    if (day == 1)
    {
      return context.getResources().getString(R.string.com_which_day_1, day);
    }
    else if (day == 2)
    {
      return context.getResources().getString(R.string.com_which_day_2, day);
    }
    else if (day == 3)
    {
      return context.getResources().getString(R.string.com_which_day_3, day);
    }
    else
    {
      return context.getResources().getString(R.string.com_which_day_4, day);
    }
  }

  public static String formatDateAndTime(Context context, long time)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    // The date part uses the context locale, while formatHourMinute uses the default locale and a
    // fixed 24-hour pattern.
    return formatDateOnly(time, locale) + " " + formatHourMinute(time);
  }

  /**
   * 格式化为不含年份、以“/”分隔的日期
   * 
   * @param time
   * @param locale
   * @return
   */
  public static String formatDateSlash(long time, Locale locale)
  {
    // The cast lets the locale's MEDIUM pattern be read with toPattern and rewritten.
    // TextParser.collapseYTokens processes the year tokens, then every '-' becomes '/' before
    // applyPattern.
    SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat
        .getDateInstance(DateFormat.MEDIUM, locale);
    String pattern = dateFormat.toPattern();
    TextParser parser = new TextParser(pattern);
    parser.collapseYTokens();
    pattern = parser.getText().replaceAll("-", "/");
    dateFormat.applyPattern(pattern);
    return dateFormat.format(new Date(time));
  }

  /**
   * 格式化为不含日的年月
   * 
   * @param time
   * @param locale
   * @return
   */
  public static String formatYearMonth(long time, Locale locale)
  {
    // Same steps as formatDateSlash, but collapseDTokens processes the day tokens and no separator
    // is replaced.
    SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat
        .getDateInstance(DateFormat.MEDIUM, locale);
    String pattern = dateFormat.toPattern();
    TextParser parser = new TextParser(pattern);
    parser.collapseDTokens();
    dateFormat.applyPattern(parser.getText());
    return dateFormat.format(new Date(time));
  }

  public static String formatYearMonth(Context context, long time)
  {
    return formatYearMonth(time, LocaleUtils2.getLocale(context));
  }

  /**
   * 根据locale格式化为中等长度的日期
   * 
   * @param context
   * @param time
   * @return
   */
  public static String formatDateWithLocale(Context context, long time)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    return FormatUtils.formatDateOnly(time, locale);
  }

  public static String formatCurrencyWithUnit(Context context, double value, int minFractionDigits,
      int maxFractionDigits, String unit)
  {
    // formatNumberTrimmed groups the digits and keeps fraction digits only up to the first nonzero
    // one, never fewer than minFractionDigits.
    String result = FormatUtils.formatDecimalPadded(value, minFractionDigits, maxFractionDigits);

    String currencyUnit = "";
    // The unit appears only when the app setting allows it; an empty or null unit falls back to
    // the com_rmb_unit resource.
    if (isCurrencyUnitShown(context))
    {
      if (!TextUtils.isEmpty(unit))
      {
        currencyUnit = unit;
      }
      else
      {
        currencyUnit = context.getResources().getString(R.string.com_rmb_unit);
      }
    }

    // The unit goes after the minus sign: -1234.5 with min 1, max 2 and unit "$" becomes
    // "-$1,234.5".
    if (result.startsWith("-"))
    {
      result = "-" + currencyUnit + result.substring(1);
    }
    else
    {
      result = currencyUnit + result;
    }
    return result;
  }

  /**
   * 格式化为固定小数位数的数字，使用千分位
   * 
   * @param value
   * @param maximumFractionDigits
   * @return
   */
  public static String formatDecimal(double value, int maximumFractionDigits)
  {
    return FormatUtils.formatFixedDecimal(value, maximumFractionDigits, true);
  }

  /**
   * 使用千分位格式化小数，至少保留minFractionDigits位小数，最多保留maxFractionDigits位小数
   * 
   * @param value
   * @param minFractionDigits
   * @param maxFractionDigits
   * @return
   */
  public static String formatDecimalPadded(double value, int minFractionDigits,
      int maxFractionDigits)
  {
    return FormatUtils.formatNumberTrimmed(true, value, minFractionDigits, maxFractionDigits);
  }

  /**
   * 格式化数字，可选择是否使用千分位，并限制最多小数位数
   * 
   * @param value
   * @param fractionDigits
   * @param includeGroupingUsed
   * @return
   */
  public static String formatDecimalGrouped(double value, int fractionDigits,
      boolean includeGroupingUsed)
  {
    // Only the maximum is set, so trailing zeros are dropped: 1.50 with 2 gives "1.5", and 2.0
    // gives "2".
    NumberFormat format = NumberFormat.getInstance();
    format.setGroupingUsed(includeGroupingUsed);
    format.setMaximumFractionDigits(fractionDigits);
    return format.format(value);
  }

  /**
   * 格式化规则为`+1,000.00`、`-1,000.00`即将正负号、#,###.##格式化好
   * 
   * @param context
   * @param value
   * @param fractionDigits
   * @param unit 货币单位
   * @param showUnit 是否显示单位
   * @param showPositiveSign 是否显示+号（显示正号）
   * @return
   */
  public static String formatSignedCurrency(Context context, double value, int fractionDigits,
      String unit, boolean showUnit, boolean showPositiveSign)
  {

    // Digits are fixed and grouped, so 1000 with 2 gives "1,000.00".
    String result = FormatUtils.formatFixedDecimal(value, fractionDigits, true);
    String symbol = "";
    // A symbol needs both the global setting and showUnit; if either is false, the symbol stays
    // empty even when a unit is given.
    if (isCurrencyUnitShown(context))
    {
      if (showUnit)
      {
        if (!TextUtils.isEmpty(unit))
        {
          symbol = unit;
        }
        else
        {
          symbol = context.getResources().getString(R.string.com_rmb_unit);
        }
      }
    }

    if (result.startsWith("-"))
    {
      result = "-" + symbol + result.substring(1);
    }
    else
    {
      // Any text not starting with '-' counts as non-negative, so zero with 2 digits becomes
      // "+0.00" when showPositiveSign is true.
      String prefix = (showPositiveSign) ? "+" : "";
      result = prefix + symbol + result;
    }
    return result;
  }

  /**
   * 是否显示货币单位
   * 
   * @param context
   * @return
   */
  private static boolean isCurrencyUnitShown(Context context)
  {
    // Queried on every call rather than cached in this class.
    AppSettings settings = AppSettings.getInstance(context);
    return settings.isDisplayCurrencySymbol();
  }

  /**
   * 显示货币单位、不显示正号的formatSignedCurrency
   * 
   * @param context
   * @param value
   * @param maximumFractionDigits 小数位数
   * @return
   */
  public static String formatCurrency(Context context, double value, int maximumFractionDigits,
      String unit)
  {
    return formatSignedCurrency(context, value, maximumFractionDigits, unit, true, false);
  }

  /**
   * 格式化百分比，返回字符串中已经包含了%
   * 
   * @param value 比例值，会乘以100后显示
   * @param maximumFractionDigits 最多小数点后的位数
   * @param displayPositiveSign 是否显示正数前面的加号
   * @return
   */
  public static String formatPercent(double value, int maximumFractionDigits,
      boolean displayPositiveSign)
  {
    NumberFormat format = NumberFormat.getInstance();
    format.setGroupingUsed(true);
    format.setMaximumFractionDigits(maximumFractionDigits);
    format.setMinimumFractionDigits(maximumFractionDigits);

    String prefix = "";
    // The plus sign is added only for values strictly above zero, so zero stays unsigned. The
    // value is scaled by 100 first: 0.125 with 1 digit gives "12.5%".
    if (value > 0 && displayPositiveSign)
    {
      prefix = "+";
    }
    return prefix + format.format(value * 100) + "%";
  }

  /**
   * 格式化日期，忽略时分秒
   * 
   * @param time date''s time in millis
   * @return
   */
  public static String formatDateOnly(long time, Locale locale)
  {
    // The MEDIUM date style includes the year; several relative helpers fall back to this method.
    return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(time));
  }

  /**
   * 格式化为星期加上不含年份、以“/”分隔的日期
   * 
   * @param time
   * @param locale
   * @return
   */
  public static String formatDateFull(long time, Locale locale)
  {
    SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat
        .getDateInstance(DateFormat.MEDIUM, locale);
    String pattern = dateFormat.toPattern();
    TextParser parser = new TextParser(pattern);
    parser.collapseYTokens();
    // Prepends the abbreviated weekday and a literal " , " to the same year-collapsed,
    // slash-separated pattern that formatDateSlash builds.
    pattern = "EEE , " + parser.getText().replaceAll("-", "/");
    dateFormat.applyPattern(pattern);
    return dateFormat.format(new Date(time));
  }

  /**
   * 格式化日期和时间
   * 
   * @param time
   * @param locale
   * @return
   */
  public static String formatDateTime(long time, Locale locale)
  {
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)
        .format(new Date(time));
  }

  /**
   * 格式化日期和时间
   * 
   * @param context
   * @param time
   * @return
   */
  public static String formatDateTimeLocal(Context context, long time)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    return FormatUtils.formatDateTime(time, locale);
  }

  public static String formatHourMinute(long time)
  {
    // No locale is passed, so the default locale and time zone apply; HH is the 0 to 23 hour.
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    return format.format(new Date(time));
  }

  public static String formatDayOfMonth(Context context, long time)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    // The dd pattern always gives two digits, so day 5 prints as "05".
    SimpleDateFormat format = new SimpleDateFormat("dd", locale);
    return format.format(new Date(time));
  }

  public static String formatMonthDay(Context context, int dayOfMonth)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    Calendar calendar = Calendar.getInstance(locale);
    // January has 31 days, so any dayOfMonth from 1 to 31 stays in January and prints unchanged.
    calendar.set(Calendar.MONTH, Calendar.JANUARY);
    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    return formatDayOfMonth(context, calendar.getTimeInMillis());
  }

  /**
   * 格式化为“yyyy[年]”形式，yyyy指年
   * 
   * @param context
   * @param year
   * @return
   */
  public static String formatYearStart(Context context, int year)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    Calendar calendar = Calendar.getInstance(locale);
    // The calendar lands inside the requested year, so the yyyy pattern prints exactly that year.
    calendar.set(year, Calendar.FEBRUARY, 1);
    return formatYear(calendar.getTimeInMillis(), locale);
  }

  /**
   * 格式化为“yyyy年M月”形式，yyyy指年，M指月
   * 
   * @param context
   * @param year
   * @param monthOfYear
   * @return
   */
  public static String formatYearMonth(Context context, int year, int monthOfYear)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    Calendar calendar = Calendar.getInstance(locale);
    // Day 1 keeps the month from rolling over, as in formatMonthName.
    calendar.set(year, monthOfYear, 1);
    return formatYearMonth(calendar.getTimeInMillis(), LocaleUtils2.getLocale(context));
  }

  public static String[] formatDayOptions(Context context)
  {
    // Holds 32 entries: index 0 is the com_nothing text, and indices 1 to 31 are the matching day
    // numbers.
    String[] ret = new String[32];
    ret[0] = context.getString(R.string.com_nothing);

    for (int i = 1; i < ret.length; i++)
    {
      ret[i] = FormatUtils.formatMonthDay(context, i);
    }

    return ret;
  }

  public static String[] getMonthDayNames(Context context)
  {
    // Covers only days 1 to 28, which exist in every month.
    String[] result = new String[28];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = formatMonthDay(context, i + 1);
    }
    return result;
  }

  /**
   * 格式化为只有一个字符的星期，比如西方地区为“M”即星期一，中文地区为“一”，即星期一
   * 
   * @param timeInMillis 时间，单位：毫秒
   * @param locale 格式化采用的地区
   * @return
   */
  public static String formatNarrowWeekdayName(long timeInMillis, Locale locale)
  {
    // The EEEEE pattern requests the narrow single-letter weekday form.
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEE", locale);
    return dateFormat.format(new Date(timeInMillis));
  }

  /**
   * 给定一个天数，并不是一个绝对时间，返回只有一个字符的星期，天数为1表示星期日
   * 
   * @param weekday
   * @param locale
   * @return
   */
  public static String formatNarrowWeekday(int weekday, Locale locale)
  {
    Calendar calendar = Calendar.getInstance(locale);
    // Setting DAY_OF_WEEK moves within the current week, so only the weekday of the result
    // matters; 1 is Calendar.SUNDAY and 7 is Calendar.SATURDAY.
    calendar.set(Calendar.DAY_OF_WEEK, weekday);

    return formatNarrowWeekdayName(calendar.getTimeInMillis(), locale);
  }

  public static String formatNarrowWeekdayOf(Context context, int weekday)
  {
    return formatNarrowWeekday(weekday, LocaleUtils2.getLocale(context));
  }

  /**
   * 从指定的星期开始（超出1~7的值会被限制在该范围内），依次返回7个只有一个字符的星期
   * 
   * @param context
   * @param firstDayOfWeek
   * @return
   */
  public static String[] formatWeekdayRow(Context context, int firstDayOfWeek)
  {
    // Clamps out-of-range starts, then wraps from 7 back to 1. A start of 2 yields weekdays 2, 3,
    // 4, 5, 6, 7, 1 (Monday through Sunday), and 9 is treated as 7.
    if (firstDayOfWeek > 7)
    {
      firstDayOfWeek = 7;
    }
    if (firstDayOfWeek < 1)
    {
      firstDayOfWeek = 1;
    }
    String[] weekdays = new String[7];
    for (int i = 0; i < weekdays.length; i++)
    {
      weekdays[i] = formatNarrowWeekdayOf(context, firstDayOfWeek);
      firstDayOfWeek++;
      if (firstDayOfWeek > 7)
      {
        firstDayOfWeek = 1;
      }
    }
    return weekdays;
  }

  // 返回指定日期的简短星期名称
  public static String formatWeekdayOfDate(Context context, int year, int monthOfYear,
      int dayOfMonth, boolean shortString)
  {
    Locale locale = LocaleUtils2.getLocale(context);
    Calendar calendar = Calendar.getInstance(locale);
    calendar.set(year, monthOfYear, dayOfMonth);
    // The weekday comes from the abbreviated EEE form in formatShortWeekdayName.
    return formatShortWeekdayName(calendar.getTimeInMillis(), locale);
  }

  /**
   * 格式化短时间星期名称，比如第一天（一月一日）为星期日，则描述为周日
   * 
   * @param timeInMillis 时间，单位：毫秒
   * @param locale 格式化采用的地区
   * @return
   */
  public static String formatShortWeekdayName(long timeInMillis, Locale locale)
  {
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE", locale);
    return dateFormat.format(new Date(timeInMillis));
  }

  public static String formatShortWeekdayName(Context context, long timeInMillis)
  {
    return formatShortWeekdayName(timeInMillis, LocaleUtils2.getLocale(context));
  }

  /**
   * 给定一个天数，并不是一个绝对时间，比如，如果是中文，并且给定的天数为1，则返回“周日”即星期日
   * 
   * @param context
   * @param weekday
   * @return
   */
  public static String formatShortWeekdayOf(Context context, int weekday)
  {
    return formatShortWeekday(weekday, LocaleUtils2.getLocale(context));
  }

  /**
   * 返回从星期日开始的7个简短星期名称
   * 
   * @param context
   * @return
   */
  public static String[] getWeekDayNames(Context context)
  {
    String[] weekdays = new String[7];
    for (int i = 0; i < weekdays.length; i++)
    {
      // Adding 1 maps index 0 to Calendar.SUNDAY, so the array runs from Sunday to Saturday.
      weekdays[i] = formatShortWeekdayOf(context, i + 1);
    }
    return weekdays;
  }

  /**
   * 给定一个天数，并不是一个绝对时间，比如，如果是中文，并且给定的天数为1，则返回“周日”即星期日
   * 
   * @param weekday
   * @param locale
   * @return
   */
  public static String formatShortWeekday(int weekday, Locale locale)
  {
    Calendar calendar = Calendar.getInstance(locale);
    // As with the narrow form, only the weekday of this current-week date is used.
    calendar.set(Calendar.DAY_OF_WEEK, weekday);

    return formatShortWeekdayName(calendar.getTimeInMillis(), locale);
  }

  /**
   * 同一年内的日期省略年份，后面附加今天、昨天、明天或简短的星期名称
   * 
   * @param context
   * @param timeInMillis
   * @return
   */
  public static String formatRelativeDate(Context context, long timeInMillis)
  {
    String result = "";

    long now = System.currentTimeMillis();
    // Within the current year the date omits the year (formatLocalizedDate); otherwise the medium
    // date with year is used. Two spaces then separate the day label.
    boolean isSameYear = DateUtils.isSameYear(timeInMillis, now);
    if (isSameYear)
    {
      result = formatLocalizedDate(context, timeInMillis);
    }
    else
    {
      result = formatDateWithLocale(context, timeInMillis);
    }

    result += "  ";

    // Today, yesterday and tomorrow take priority; any other day gets the abbreviated weekday
    // name.
    if (DateUtils.isToday(timeInMillis))
    {
      result += context.getString(R.string.time_today);
    }
    else if (DateUtils.isYesterday(timeInMillis))
    {
      result += context.getString(R.string.time_yesterday);
    }
    else if (DateUtils.isTomorrow(timeInMillis))
    {
      result += context.getString(R.string.time_tomorrow);
    }
    else
    {
      result += FormatUtils.formatShortWeekdayName(timeInMillis, LocaleUtils2.getLocale(context));
    }
    return result;
  }

  /**
   * 格式化为不含年份、以“/”分隔的日期
   * 
   * @param context
   * @param time
   * @return
   */
  public static String formatLocalizedDate(Context context, long time)
  {
    return formatDateSlash(time, LocaleUtils2.getLocale(context));
  }

  /**
   * 今天、昨天、明天返回对应文本，否则同一年内返回不含年份的日期，不同年返回完整日期
   * 
   * @param context
   * @param timeInMillis
   * @return
   */
  public static String formatRelativeDayOrDate(Context context, long timeInMillis)
  {
    // Relative words are checked before the year, so yesterday is still reported as yesterday when
    // it falls in the previous year.
    if (DateUtils.isToday(timeInMillis))
    {
      return context.getString(R.string.time_today);
    }
    else if (DateUtils.isYesterday(timeInMillis))
    {
      return context.getString(R.string.time_yesterday);
    }
    else if (DateUtils.isTomorrow(timeInMillis))
    {
      return context.getString(R.string.time_tomorrow);
    }
    else
    {
      boolean isSameYear = DateUtils.isSameYear(timeInMillis, System.currentTimeMillis());
      if (isSameYear)
      {
        return formatLocalizedDate(context, timeInMillis);
      }
      else
      {
        return formatDateWithLocale(context, timeInMillis);
      }
    }
  }

  public static String formatDateForContext(Context context, long time)
  {
    return formatDateFull(time, LocaleUtils2.getLocale(context));
  }

  public static String formatDateRange(Context context, long time1, long time2)
  {
    // Arguments may come in either order; the earlier time is always printed first.
    long start = Math.min(time1, time2);
    long end = Math.max(time1, time2);

    return formatDateForContext(context, start) + " - " + formatDateForContext(context, end);
  }

  public static String formatTimestamp(Context context, long time)
  {
    // Uses a default-locale, default-zone Calendar, not the context locale.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);

    int year = calendar.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based, so 1 is added. Each field is passed to StringUtils.padNumber
    // with width 2 and appended after the year with no separators.
    int month = calendar.get(Calendar.MONTH) + 1;
    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    StringBuilder result = new StringBuilder();
    result.append(year);
    result.append(StringUtils.padNumber(month, 2));
    result.append(StringUtils.padNumber(dayOfMonth, 2));
    result.append(StringUtils.padNumber(hour, 2));
    result.append(StringUtils.padNumber(minute, 2));
    return result.toString();
  }

}
