/*
 * Year-month-day holder with income, expense and balance totals, whose timestamp comes from one
 * Calendar shared by every instance.
 */
package bravevex.lonicera.model;

import java.util.Calendar;

/**
 * 简单日期，也就是只有年月日
 *
 */
public class SimpleDate {

    public static Calendar calendar = Calendar.getInstance();

    public long id;

    public int year;

    public int month;

    public int day;

    public double income;

    public double expense;

    public double balance;

    public long timeMillis;

    public SimpleDate() {
    }

    public SimpleDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.income = 0;
        this.expense = 0;
        this.balance = 0;
        this.timeMillis = toMillis();
    }

    /**
     * 转换成时间戳
     */
    public long toMillis() {
        // month goes straight to Calendar.set, so it uses Calendar's zero-based months: January is
        // 0.
        calendar.set(year, month, day, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

}
