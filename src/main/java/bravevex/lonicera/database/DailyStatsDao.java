/*
 * Sums expense transactions per calendar day over a time range and returns one DailyExpense per
 * day. listDailyExpenses runs a grouped query and indexes the grouped rows by CalendarDate. It
 * then walks day by day from start to end. For each day it takes the grouped row if there is one,
 * and otherwise a new DailyExpense that carries only the date.
 */
package bravevex.lonicera.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.model.DailyExpense;
import bravevex.lonicera.model.TransactionType;

/**
 * 每日统计数据DAO
 */
public class DailyStatsDao {

    /**
     * 获取一个时间阶段内，每天的支出数据
     *
     * @param db           数据库
     * @param start        开始时间（毫秒时间戳）
     * @param end          结束时间（毫秒时间戳）
     * @param fillHollowIn false且没有任何支出数据时返回null；否则没有支出的日子按金额为0补齐
     */
    public static List<DailyExpense> listDailyExpenses(SQLiteDatabase db, long start, long end, boolean fillHollowIn) {
        // datePosted is compared against start and end divided by 1000, so the column holds
        // seconds while the parameters are milliseconds. Rows are grouped by the stored nYear,
        // nMonth and nDay columns.
        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,nDay from UserTransaction where type=? and datePosted>=? and datePosted<=?"
                + "group by nYear,nMonth,nDay";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(TransactionType.EXPENSE.code),
                String.valueOf(start / 1000), String.valueOf(end / 1000)});

        // A day is found again later with a freshly built CalendarDate key, so the lookup depends
        // on CalendarDate keys with the same year, month and day matching each other.
        Map<CalendarDate, DailyExpense> expenses = new HashMap<CalendarDate, DailyExpense>();

        while (cursor != null && cursor.moveToNext()) {
            DailyExpense expense = new DailyExpense();
            expense.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            expense.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            expense.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            expense.day = cursor.getInt(cursor.getColumnIndex("nDay"));
            expense.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            expenses.put(new CalendarDate(expense.year, expense.month, expense.day), expense);
        }

        if (cursor != null) {
            cursor.close();
        }

        // When fillHollowIn is true and nothing matched, the method still returns a list with one
        // date-only entry per day in the range.
        if (!fillHollowIn && expenses.isEmpty()) {
            return null;
        }

        List<DailyExpense> dailyExpenses = new ArrayList<DailyExpense>();

        // The walk compares whole dates, so times of day are ignored. A start of Mar 30 10:00 and
        // an end of Apr 1 08:00 yield Mar 30, Mar 31 and Apr 1, and the loop breaks at Apr 2. If
        // end's date is before start's date, the first comparison breaks and an empty list is
        // returned.
        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.setTimeInMillis(end);
        CalendarDate endCalendarDate = new CalendarDate(dayCalendar.get(Calendar.YEAR), dayCalendar.get(Calendar.MONTH), dayCalendar.get(Calendar.DAY_OF_MONTH));

        dayCalendar.setTimeInMillis(start);
        while (true) {
            int year = dayCalendar.get(Calendar.YEAR);
            int month = dayCalendar.get(Calendar.MONTH);
            int day = dayCalendar.get(Calendar.DAY_OF_MONTH);

            CalendarDate calendarDate = new CalendarDate(year, month, day);
            if (calendarDate.compareWith(endCalendarDate) > 0) {
                break;
            }

            DailyExpense dailyExpense = expenses.get(calendarDate);
            if (dailyExpense == null) {
                dailyExpense = new DailyExpense();
                dailyExpense.year = year;
                dailyExpense.month = month;
                dailyExpense.day = day;
            }
            dailyExpenses.add(dailyExpense);
            // Adding one day keeps the time of day and rolls the month and year over as needed.
            dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return dailyExpenses;
    }


}
