/*
 * Predicts what tends to follow the most recent transaction. learn finds every transaction whose
 * toKey matches the last one and groups the transaction right after each match under that
 * follower's own key. For example, keys A, B, A, C, A match at positions 0, 2 and 4, so groups B
 * and C get one entry each, and the final A has no follower. guess and guessAll read those groups.
 */
package bravevex.lonicera.rate.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.guess.GuessStrategy;
import bravevex.lonicera.model.Transaction;

/**
 * 找出与最后一笔账单键相同的账单，按键分组它们的下一笔账单
 */

public class KeyedRateCache extends GuessStrategy {
    private List<Transaction> bills;
    private Map<String, List<Transaction>> groupedBills;

    public KeyedRateCache(int weight) {
        super(weight);
        this.bills = new ArrayList<>();
        this.groupedBills = new HashMap<>();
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

        // 如果缓存的交易少于3个，则不学习
        if (this.bills.size() < 3) {
            return;
        }

        // The last bill always matches itself but adds nothing, having no follower, so the groups
        // stay empty unless an earlier bill has the same key.
        String lastBillKey = this.toKey(this.bills.get(this.bills.size() - 1));
        for (int i = 0; i < this.bills.size(); i++) {
            String key = this.toKey(this.bills.get(i));
            // 如果找到与最后一笔交易相匹配的交易
            if (!key.equals(lastBillKey)) {
                continue;
            }

            // 匹配的交易的下一笔交易就是预测的目标
            int targetIndex = i + 1;
            if (targetIndex < this.bills.size()) {
                Transaction target = this.bills.get(targetIndex);
                String key1 = this.toKey(target);
                List<Transaction> group = this.groupedBills.get(key1);
                if (group == null) {
                    group = new ArrayList<>();
                    this.groupedBills.put(key1, group);
                }
                group.add(target);
            }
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
