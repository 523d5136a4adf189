/*
 * Collects up to capacity guessed transactions for each of expense, income and transfer, with no
 * two entries in a list sharing a category id. Guesser puts its primary guess in first through
 * addTransaction, then passes each strategy's matches to addFiltered until isFull. getSuggestions
 * turns one type's list into categories and tops it up from CategoryDao.
 */
package bravevex.lonicera.guess;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 候选预测信息
 */
public class GuessCandidates {
    /**
     * These are the per-type candidate lists that getByType returns. addFiltered keeps each one at
     * capacity entries or fewer.
     */
    private final List<Transaction> expenses = new ArrayList<>();
    private final List<Transaction> incomes = new ArrayList<>();
    private final List<Transaction> transfers = new ArrayList<>();
    /**
     * This cap applies to each of the three lists on its own, not to their total, and isFull needs
     * all three to reach it.
     */
    private final int capacity;
    /**
     * Holds the argument of the latest addTransaction call, including null.
     */
    private Transaction lastTransaction;

    public GuessCandidates(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Matches on category id only, so two transactions in one category count as duplicates
     * whatever their amount or project. An empty or null list, or a null other, gives false.
     */
    private boolean containsId(List<Transaction> target, Transaction other) {
        if (target == null || target.isEmpty()) {
            return false;
        }

        if (other == null) {
            return false;
        }

        for (int i = 0; i < target.size(); i++) {
            Transaction t = target.get(i);
            if (t.categoryId == other.categoryId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Categories of this type's candidates come first. CategoryDao.listNearestByBalance then adds up to
     * capacity - result.size() more, excluding ids already listed.
     */
    public List<Category2> getSuggestions(LoniceraApplication app, TransactionType type, double defaultAmount, int capacity) {
        List<Long> ids = new ArrayList<>();
        // getByType throws for any type other than the three it handles, so a bad type fails here
        // before any query runs.
        for (int i = 0; i < getByType(type).size(); i++) {
            Transaction t = getByType(type).get(i);
            ids.add(t.categoryId);
        }

        List<Category2> result = CategoryDao.listVisibleByIds(app.getCurrentDatabase(), ids);
        // A null result from the DAO is treated as no matches, so the top-up below still runs.
        if (result == null) {
            result = new ArrayList<>();
        }

        // This capacity is the method parameter, not the field. For example, with capacity 5 and 3
        // categories found, 2 more are requested; with 5 or more found, no second query runs.
        if (result.size() >= capacity) {
            return result;
        }

        List<Category2> other = CategoryDao.listNearestByBalance(app.getCurrentDatabase(), type, capacity - result.size(), defaultAmount, app.getAccount().isUseSecondaryCategory(), ids);
        if (other == null || other.isEmpty()) {
            return result;
        }

        result.addAll(other);

        return result;
    }

    /**
     * Returns the live list rather than a copy. Any other type, including null, throws.
     */
    public List<Transaction> getByType(TransactionType type) {
        if (type == TransactionType.EXPENSE) {
            return expenses;
        } else if (type == TransactionType.INCOME) {
            return incomes;
        } else if (type == TransactionType.TRANSFER) {
            return transfers;
        }

        throw new RuntimeException("unknown type:" + type);
    }

    /**
     * Walks target in order and appends each transaction whose type's list still has room and
     * lacks its category id, so the first one seen in a category wins. For example, with capacity
     * 2, expenses in categories 7, 7, 9, 4 leave [7, 9].
     */
    public void addFiltered(List<Transaction> target) {
        if (target == null || target.isEmpty()) {
            return;
        }

        // Returns early only when every list is full; otherwise each entry is still checked
        // against its own list's cap.
        if (isFull()) {
            return;
        }

        for (int i = 0; i < target.size(); i++) {
            Transaction t = target.get(i);
            List<Transaction> store = null;
            if (t.type == TransactionType.EXPENSE) {
                if (expenses.size() < capacity && !containsId(expenses, t)) {
                    store = expenses;
                } else {
                    continue;
                }
            } else if (t.type == TransactionType.INCOME) {
                if (incomes.size() < capacity && !containsId(incomes, t)) {
                    store = incomes;
                } else {
                    continue;
                }
            } else if (t.type == TransactionType.TRANSFER) {
                if (transfers.size() < capacity && !containsId(transfers, t)) {
                    store = transfers;
                } else {
                    continue;
                }
            } else {
                // Transactions with any other type, or with a null type, are ignored.
                continue;
            }
            store.add(t);
        }
    }

    /**
     * Wraps the single transaction in a list so it passes the same cap and category checks as
     * addFiltered.
     */
    public void addTransaction(Transaction last) {
        this.lastTransaction = last;
        if (last == null) {
            return;
        }

        List<Transaction> list = new ArrayList<>();
        list.add(last);
        addFiltered(list);
    }

    /**
     * True only when all three lists have reached capacity; with capacity 0 it is true from the
     * start.
     */
    public boolean isFull() {
        return expenses.size() >= capacity && incomes.size() >= capacity && transfers.size() >= capacity;
    }
}
