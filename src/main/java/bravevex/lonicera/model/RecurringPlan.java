/*
 * A transaction that repeats on a day, week, month or year cycle, up to `maxCount` times.
 * `nextTime` computes the next occurrence by offsetting the original posted date by
 * `generatedCount` cycles. `createNextTransaction` copies the plan into a new transaction at that
 * time, gives it a fresh id and links it back to the plan. The same call advances the count and
 * records the child id. `isDue` and `isFinished` let callers decide when to create the next one.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import java.io.Serializable;
import java.util.Calendar;

import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.database.TransactionDao;

/**
 * 计划周期事务
 */
public class RecurringPlan extends bravevex.lonicera.model.Transaction implements Serializable, Cloneable {

    public String name;

    /**
     * 重复方式
     */
    public Cycle cycle = Cycle.MONTH;

    /**
     * 重复上限次数
     */
    public int maxCount;

    /**
     * 已生成的记录数
     */
    public int generatedCount = 0;

    /**
     * 子记录id列表
     */
    public String generatedIds;

    /**
     * 是否锁定汇率
     */
    public boolean keepRate = false;

    /**
     * 锁定的汇率，仅转账有
     */
    public double exchangeRate = 0;

    /**
     * When the rate is locked, this value is copied into the child's `enabled` field.
     */
    public boolean rateAutoUpdate = true;

    /**
     * Returns null when the plan is finished or its next occurrence falls after `endTime`.
     * Otherwise the plan itself is changed, because its count and id list advance, so the caller
     * must save both the plan and the child.
     */
    public Transaction createNextTransaction(SQLiteDatabase db, long endTime) {
        long nextTime = nextTime();
        if (nextTime == -1) {
            return null;
        }

        if (nextTime > endTime) {
            return null;
        }

        bravevex.lonicera.model.Transaction next = copy();
        // Times are stored in whole seconds, cast to int.
        next.datePosted = (int) (nextTime / 1000);
        next.createTime = (int) (System.currentTimeMillis() / 1000);
        next.id = TransactionDao.newId(db);
        // Links the child to the plan that generated it.
        next.parentId = this.id;

        this.generatedCount++;
        this.generatedIds = TextUtils.isEmpty(this.generatedIds) ? String.valueOf(next.id) : this.generatedIds + "," + next.id;

        // Only transfers with a locked rate pass a fixed rate to the child; every other child gets
        // a null override.
        if (this.type == TransactionType.TRANSFER && this.keepRate) {
            next.exchangeRateOverride = this.exchangeRate;
            next.enabled = this.rateAutoUpdate;
        } else {
            next.exchangeRateOverride = null;
        }
        // The child gets the tags attached to the plan's own record.
        next.tags = TagDao.findByTransactionId(db, this.id);
        return next;
    }

    /**
     * 是否已经执行完所有的计划
     *
     * @return true:计划已全部执行完/false:计划尚未执行完
     */
    public boolean isFinished() {
        // A `maxCount` of zero or less counts as finished, so such a plan never produces an
        // occurrence.
        return this.maxCount <= 0 ||
                this.generatedCount >= this.maxCount;
    }

    /**
     * Moves on to the next occurrence without creating a transaction; it does nothing once
     * finished.
     */
    public void advance() {
        if (isFinished()) {
            return;
        }
        this.generatedCount++;
    }

    /**
     * 是否要执行当前的计划
     *
     * @return true:立刻执行/false:尚不到执行时间
     */
    public boolean isDue() {
        long time = nextTime();
        if (time == -1) {
            return false;
        }

        return time <= System.currentTimeMillis();
    }

    public long nextTime() {
        //判断计划是否已经执行完所有计划
        if (isFinished()) {
            return -1;
        }

        //原始记录时间
        long dateTime = this.datePosted * 1000L;
        // The first occurrence is the original posted date itself.
        if (this.generatedCount == 0) {
            return dateTime;
        }

        //下一计划的预期时间
        Calendar calendar = Calendar.getInstance();
        // Every occurrence is offset from the original date, not from the previous one, so a
        // clamped month end does not carry forward into later months.
        calendar.setTimeInMillis(dateTime);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        switch (this.cycle) {
            case DAY: {
                calendar.add(Calendar.DAY_OF_MONTH, this.generatedCount);
                break;
            }
            case WEEK: {
                calendar.add(Calendar.WEEK_OF_YEAR, this.generatedCount);
                break;
            }
            case MONTH: {
                // Every month has days 1 to 28, so adding months cannot move these dates.
                if (day <= 28) {//直接加月
                    calendar.add(Calendar.MONTH, this.generatedCount);
                } else {//先加月，再还原到原始日期值
                    // Starting from day 1 avoids overflow into the next month. For an original of
                    // January 31 with count 1, the date becomes February 1, then February 28 or
                    // 29. With count 2 it is March 31.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, this.generatedCount);
                    int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, max));
                }
                break;
            }
            case YEAR: {
                if (day <= 28) {//直接加年
                    calendar.add(Calendar.YEAR, this.generatedCount);
                } else {//先加年，再还原到原始日期值
                    // For example, February 29, 2024 plus one year gives February 28, 2025.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.YEAR, this.generatedCount);
                    int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, max));
                }
                break;
            }
            default:
                break;
        }
        return calendar.getTimeInMillis();

    }

    public enum Cycle {
        DAY(1),
        WEEK(2),
        MONTH(3),
        YEAR(4);

        public final int value;

        private Cycle(int value) {
            this.value = value;
        }

        public static Cycle fromValue(int value) {
            switch (value) {
                case 1: {
                    return DAY;
                }
                case 2: {
                    return WEEK;
                }
                case 3: {
                    return MONTH;
                }
                case 4: {
                    return YEAR;
                }
                default:
                    throw new IllegalArgumentException("unknown value:" + value);
            }
        }

        public String getLabel(Context context) {
            // Values start at 1, so 1 is subtracted to index the zero-based name array.
            return context.getResources().getStringArray(R.array.cycle_names)[value - 1];
        }
    }
}
