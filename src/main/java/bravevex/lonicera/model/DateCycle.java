/*
 * Holds one date period with its income, expense, balance, budget and remaining totals, plus the
 * year, month and day derived from its timestamp. setDate keeps date and those calendar fields in
 * step. copy builds a new cycle that carries over the totals, flags and account list.
 */
package bravevex.lonicera.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 时间日期周期
 */
public class DateCycle implements Serializable {

    /**
     * 周期时间戳
     */
    public long date;
    /**
     * 周期范围结束值
     */
    public long rangeEnd;

    /**
     * 当前时间周期收入
     */
    public double income = 0.0;
    /**
     * 当前时间周期支出
     */
    public double expense = 0.0;
    /**
     * 当前时间周期结余
     */
    public double balance = 0.0;

    /**
     * 当前时间周期预算
     */
    public double budget = 0.0;
    /**
     * 当前时间周期剩余
     */
    public double remaining = 0.0;

    public boolean visible = true;
    public ArrayList<Account> kinds = new ArrayList<>();

    /**
     * 所在年
     */
    public int year;
    /**
     * 所在月份
     */
    public int month;
    /**
     * 所在天
     */
    public int day;

    public DateCycle(long date) {
        setDate(date);
    }

    /**
     * The constructor recomputes year, month and day from date. kinds gets a new list, but it
     * holds the same Account objects as this one.
     */
    public DateCycle copy() {
        DateCycle copy = new DateCycle(date);
        copy.income = income;
        copy.expense = expense;
        copy.balance = balance;
        copy.budget = budget;
        copy.rangeEnd = rangeEnd;
        copy.visible = visible;
        copy.remaining = remaining;
        if (!kinds.isEmpty()) {
            copy.kinds.addAll(kinds);
        }
        return copy;
    }

    /**
     * Change date only through here. Assigning the field directly would leave year, month and day
     * out of step with it.
     */
    public void setDate(long date) {
        this.date = date;
        CalendarDate cd = new CalendarDate(date);
        year = cd.year;
        month = cd.month;
        day = cd.day;
    }
}
