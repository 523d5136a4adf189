/*
 * Keeps a copy of the latest learned list, replaced on each learn, and answers guesses by amount
 * through the inherited closest and nearestN helpers. An empty list yields null from both.
 */
package bravevex.lonicera.rate.cache;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.guess.GuessStrategy;
import bravevex.lonicera.model.Transaction;

/**
 * 用列表保存最近一次学习的账单
 */

public class ListRateCache extends GuessStrategy {
    private List<Transaction> bills;

    public ListRateCache(int weight) {
        super(weight);
        this.bills = new ArrayList<>();
    }

    @Override
    public Transaction guess(double account) {
        if (this.bills.isEmpty()) {
            return null;
        }
        return this.closest(this.bills, account);
    }

    @Override
    public void learn(List<Transaction> bills, long now) {
        this.bills.clear();
        if (bills != null && !bills.isEmpty()) {
            this.bills.addAll(bills);
        }
    }

    @Override
    public List<Transaction> guessAll(double account) {
        if (this.bills.isEmpty()) {
            return null;
        }
        // Asks nearestN for as many results as there are bills, so every learned bill can be part
        // of the answer.
        return nearestN(this.bills, account, this.bills.size());
    }
}
