/*
 * Stores the latest learned transactions and matches them on an absolute amount equal to the
 * requested value. guess answers only when every match shares one toKey, and it returns the last
 * such match. guessAll returns all matches whatever their key.
 */
package bravevex.lonicera.rate.cache;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.guess.GuessStrategy;
import bravevex.lonicera.model.Transaction;

/**
 * 仅当金额相同的账单的键都一致时才给出预测
 */

public class SameKeyRateCache extends GuessStrategy {
    private List<Transaction> bills;

    public SameKeyRateCache(int weight) {
        super(weight);
        this.bills = new ArrayList<>();
    }

    @Override
    public synchronized Transaction guess(double account) {
        if (this.bills == null || this.bills.isEmpty()) {
            return null;
        }

        Transaction theT = null;
        String theKey = null;
        for (int i = 0; i < this.bills.size(); i++) {
            Transaction t = this.bills.get(i);
            // This is an exact double comparison of the absolute amount: an amount of -25.0
            // matches 25.0, while 25.01 does not.
            if (Math.abs(t.amount) != account) {
                continue;
            }

            String key = this.toKey(t);
            if (theKey == null) {
                theKey = key;
            }
            // For example, two matches keyed X then X return the second one; X then Y returns null
            // at once; no match at all leaves theT null.
            if (!theKey.equals(key)) {
                return null;
            }
            theT = t;
        }

        return theT;
    }

    @Override
    public synchronized void learn(List<Transaction> bills, long now) {
        this.bills.clear();
        if (bills != null && !bills.isEmpty()) {
            this.bills.addAll(bills);
        }
    }

    @Override
    public synchronized List<Transaction> guessAll(double account) {
        if (this.bills == null || this.bills.isEmpty()) {
            return null;
        }

        List<Transaction> result = new ArrayList<>();
        for (int i = 0; i < this.bills.size(); i++) {
            Transaction t = this.bills.get(i);
            if (Math.abs(t.amount) != account) {
                continue;
            }
            result.add(t);
        }
        // Returns an empty list, not null, when bills exist but none match.
        return result;
    }
}
