/*
 * Reads and clears the Saving table, which holds one row per day, and turns its rows into
 * SimpleDate objects or per-month AmountRecord totals. Every query goes through readList, which
 * maps budgetAmount, usedAmount and savingAmount onto income, expense and balance; the sums use
 * balance only. Range queries filter savingTime against bounds that DateUtils computes for a
 * period, so savingTime must be stored in the same units as those bounds. The month and year views
 * walk a Calendar across the period, so days or months without rows still appear.
 */
package bravevex.lonicera.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.AmountRecord;
import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.util2.DateUtils;

/**
 * 归集（每日结余）数据：Saving 表由 LedgerRebuilder 按预算重建，每天一行，
 * budgetAmount 为当天预算，usedAmount 为当天计入预算的支出，savingAmount 为两者之差。
 */
public class SavingDao {

    public static void deleteAll(SQLiteDatabase db) {
        // Removes every row of the table; nothing here rebuilds them.
        db.delete("Saving", null, null);
    }

    /**
     * 最近一天的归集，没有时返回 null
     */
    public static SimpleDate findLatest(SQLiteDatabase db) {
        // Orders by year, month and day rather than by savingTime, with a limit of 1, so at most
        // one row is read.
        Cursor c = db.query("Saving", null, null, null, null, null, "year desc,month desc,day desc", "1");
        List<SimpleDate> list = readList(c);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 某一天的归集，没有时返回 null；month 从0开始
     */
    public static SimpleDate getDaySaving(SQLiteDatabase db, int year, int month, int day) {
        Cursor c = db.query("Saving", null, "year=? and month=? and day=?",
                new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)}, null, null, null, "1");
        List<SimpleDate> list = readList(c);
        return list.isEmpty() ? null : list.get(0);
    }

    public static double getTodaySaving(SQLiteDatabase db) {
        CalendarDate today = new CalendarDate(DateUtils.getStartOfToday());
        SimpleDate saving = getDaySaving(db, today.year, today.month, today.day);
        // A day with no row counts as 0.
        return saving == null ? 0 : saving.balance;
    }

    /**
     * 当前账期月份（从每月 monthStartDay 日开始）的归集合计
     */
    public static double getMonthSaving(SQLiteDatabase db, int monthStartDay) {
        // Sums balance from the start to the end of the current period, both inclusive.
        return sumSaving(db, DateUtils.getDayOfMonthMillis(monthStartDay), DateUtils.getDayOfMonthEndMillis(monthStartDay));
    }

    /**
     * 当前账期年度（从 yearStartMonth 月 monthStartDay 日开始）的归集合计
     */
    public static double getYearSaving(SQLiteDatabase db, int yearStartMonth, int monthStartDay) {
        int year = DateUtils.getYearOfMonthDay(yearStartMonth, monthStartDay);
        return sumSaving(db, DateUtils.getMonthDayStartMillis(year, yearStartMonth, monthStartDay),
                DateUtils.getEndMillisOfMonthDay(year, yearStartMonth, monthStartDay));
    }

    /**
     * 账期月份（year、month 月的 startDay 日起）的每一天，按日期升序；没有归集的日子 id 为0、金额为0
     */
    public static List<SimpleDate> listMonthSavings(SQLiteDatabase db, int year, int month, int startDay) {
        long start = DateUtils.getDayStartMillis(year, month, startDay);
        long end = DateUtils.getEndOfMonthDay(year, month, startDay);
        // Indexes the period's rows by date so that the day-by-day walk below can look each one
        // up.
        Map<CalendarDate, SimpleDate> saved = new HashMap<>();
        for (SimpleDate sd : listBetween(db, start, end)) {
            saved.put(new CalendarDate(sd.year, sd.month, sd.day), sd);
        }

        List<SimpleDate> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        // Inclusive walk over every day from start to end; a day with no row gets new
        // SimpleDate(year, month, day). For example, a period from the 25th of one month to the
        // 24th of the next yields one entry per day, whether or not rows exist for those days.
        while (calendar.getTimeInMillis() <= end) {
            CalendarDate date = new CalendarDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            SimpleDate sd = saved.get(date);
            result.add(sd != null ? sd : new SimpleDate(date.year, date.month, date.day));
            // Calendar.DATE steps across month and year ends, for example from 31 January to 1
            // February.
            calendar.add(Calendar.DATE, 1);
        }
        return result;
    }

    /**
     * 账期年度的每个账期月份一条：index 为年，sequence 为月（从0开始），value 为该月归集合计，
     * 没有归集的月份 selected 为 true
     */
    public static List<AmountRecord> getYearAmounts(SQLiteDatabase db, int year, int yearStartMonth, int monthStartDay) {
        long yearEnd = DateUtils.getEndMillisOfMonthDay(year, yearStartMonth, monthStartDay);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtils.getMonthDayStartMillis(year, yearStartMonth, monthStartDay));
        List<AmountRecord> result = new ArrayList<>();
        // One record per period month, from the year's start up to yearEnd; each month is queried
        // again with its own start and end days.
        while (calendar.getTimeInMillis() <= yearEnd) {
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH);
            List<SimpleDate> list = listBetween(db, DateUtils.getDayStartMillis(y, m, monthStartDay), DateUtils.getEndOfMonthDay(y, m, monthStartDay));
            AmountRecord record = new AmountRecord();
            record.index = y;
            record.sequence = m;
            // Marks months with no rows, so a month whose savings add up to 0 can still be told
            // apart from a month with no data.
            record.selected = list.isEmpty();
            for (SimpleDate sd : list) {
                record.value += sd.balance;
            }
            result.add(record);
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }

    private static double sumSaving(SQLiteDatabase db, long start, long end) {
        double sum = 0;
        for (SimpleDate sd : listBetween(db, start, end)) {
            sum += sd.balance;
        }
        return sum;
    }

    private static List<SimpleDate> listBetween(SQLiteDatabase db, long start, long end) {
        // Both bounds are inclusive, and rows come oldest first.
        Cursor c = db.query("Saving", null, "savingTime>=? and savingTime<=?",
                new String[]{String.valueOf(start), String.valueOf(end)}, null, null, "savingTime asc");
        return readList(c);
    }

    private static List<SimpleDate> readList(Cursor c) {
        List<SimpleDate> list = new ArrayList<>();
        // A null cursor gives an empty list, so callers can always check isEmpty.
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            SimpleDate sd = new SimpleDate();
            sd.id = c.getLong(c.getColumnIndex("id"));
            sd.year = c.getInt(c.getColumnIndex("year"));
            sd.month = c.getInt(c.getColumnIndex("month"));
            sd.day = c.getInt(c.getColumnIndex("day"));
            sd.income = c.getDouble(c.getColumnIndex("budgetAmount"));
            sd.expense = c.getDouble(c.getColumnIndex("usedAmount"));
            sd.balance = c.getDouble(c.getColumnIndex("savingAmount"));
            sd.timeMillis = c.getLong(c.getColumnIndex("savingTime"));
            list.add(sd);
        }
        // The cursor is closed here after reading, so callers must not use it afterwards.
        c.close();
        return list;
    }
}
