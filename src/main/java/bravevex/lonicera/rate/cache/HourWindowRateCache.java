/*
 * Learns from the transactions created within one hour of the current hour of day, on any date,
 * and guesses from them grouped by toKey. Each learn call discards the previous groups. For each
 * calendar date and key it keeps only the transaction latest in list order, so a key repeated many
 * times on one day counts once. guess and guessAll pass the groups to the inherited group-based
 * helpers.
 */
package bravevex.lonicera.rate.cache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.guess.GuessStrategy;
import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.model.Transaction;
import bravevex.parser.util.Table;

/**
 * 按当前小时前后一小时内创建的账单分组，同一日期同一键只记一次
 */

public class HourWindowRateCache extends GuessStrategy {
    /**
     * Reused scratch calendar. learn, the only caller of isInHourWindow, is synchronized, so its
     * setTimeInMillis calls do not interleave.
     */
    private final Calendar calendar = Calendar.getInstance();

    private List<Transaction> bills;
    private Map<String, List<Transaction>> groupedBills;

    public HourWindowRateCache(int weight) {
        super(weight);
        this.bills = new ArrayList<>();
        this.groupedBills = new HashMap<>();
    }

    /**
     * Hours are compared on a 24-hour circle. With hour 23, a creation hour of 0 gives diff 23 and
     * counts as adjacent; hour 12 against 14 gives diff 2 and is left out.
     */
    private boolean isInHourWindow(int hour, long now) {
        calendar.setTimeInMillis(now);
        int cur = calendar.get(Calendar.HOUR_OF_DAY);
        int diff = Math.abs(cur - hour);
        return diff <= 1 || diff >= 23;
    }

    @Override
    public synchronized Transaction guess(double account) {
        if (this.groupedBills.isEmpty()) {
            return null;
        }

        return this.guessFromGroups(this.groupedBills, account);
    }

    @Override
    public synchronized void learn(List<Transaction> bills, long now) {
        this.bills.clear();
        this.groupedBills.clear();
        if (bills != null && !bills.isEmpty()) {
            this.bills.addAll(bills);
        }

        // 如果缓存的交易少于2个，则不学习
        if (this.bills.size() < 2) {
            return;
        }

        calendar.setTimeInMillis(now);
        // Read before the loop because isInHourWindow resets the shared calendar to each
        // transaction's time.
        int thisHour = calendar.get(Calendar.HOUR_OF_DAY);

        String key;
        Table<CalendarDate, String, Boolean> table = new Table<>();
        // Walks from the end so that, for a given date and key, the transaction later in the list
        // is the one kept.
        for (int i = this.bills.size() - 1; i >= 0; i--) {
            Transaction t = bills.get(i);
            // createTime is multiplied by 1000 so it can be used as Calendar milliseconds.
            long createTime = t.createTime * 1000L;
            CalendarDate date = new CalendarDate(createTime);

            if (!this.isInHourWindow(thisHour, createTime)) {
                continue;
            }

            key = this.toKey(t);
            Boolean contains = table.get(date, key);
            if (contains != null && contains) {
                continue;
            }

            List<Transaction> group = this.groupedBills.get(key);
            if (group == null) {
                group = new ArrayList<>();
                this.groupedBills.put(key, group);
            }
            group.add(t);
            table.put(date, key, true);
        }
    }

    @Override
    public synchronized List<Transaction> guessAll(double account) {
        if (this.groupedBills.isEmpty()) {
            return null;
        }

        return this.guessAllFromGroups(this.groupedBills, account);
    }
}
