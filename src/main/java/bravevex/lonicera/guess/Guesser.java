/*
 * Guesses the transaction a user is about to enter from its amount and remembers which strategy
 * answered. refresh runs learn in the background with TransactionDao.listRecentOrdinary results,
 * which feeds every strategy. guess and guessCandidates then query the strategies, and isCorrect
 * compares the next real transaction with the last guess and records the outcome under that
 * strategy's weight. The methods that touch shared state are synchronized on this object.
 */
package bravevex.lonicera.guess;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.rate.cache.HourWindowRateCache;
import bravevex.lonicera.rate.cache.KeyedRateCache;
import bravevex.lonicera.rate.cache.ListRateCache;
import bravevex.lonicera.rate.cache.SameKeyRateCache;
import bravevex.lonicera.model.Transaction;

/**
 * 根据历史交易记录，按金额猜测用户将要输入的交易。<br/>
 * 各策略按命中率排序后依次猜测，并记录每次猜测是否准确。
 */
public class Guesser {
    /**
     * 注册了所有的猜测策略
     */
    private final GuessStrategy[] strategies = new GuessStrategy[]{//
            new SameKeyRateCache(1),//
            new HourWindowRateCache(2),//
            new KeyedRateCache(3),//
            new ListRateCache(6)//
    };
    /**
     * Used only to load transactions; the stats key follows the app's current book instead.
     */
    private final int bookId;
    private LoniceraApplication app;
    /**
     * Together with lastWeight, this holds the latest guess for isCorrect; learn resets them to
     * null and -1.
     */
    private Transaction lastGuess;
    private int lastWeight;

    /**
     * 各猜测策略的命中统计
     */
    private GuessStats stats;

    public Guesser(LoniceraApplication app, int bookId) {
        this.app = app;
        stats = new GuessStats(app);
        this.bookId = bookId;
    }

    /**
     * 将transactions中的记录，喂给所有的策略进行学习
     *
     * @param learns   历史交易记录
     * @param statDate 统计日期
     */
    private void learnAll(List<Transaction> learns, long statDate) {
        for (int i = 0; i < strategies.length; i++) {
            strategies[i].learn(learns, statDate);
        }
    }

    /**
     * 猜测最可能的交易记录
     *
     * @param target 目标值
     * @return 根据输入，猜测的交易记录
     */
    public synchronized Transaction guess(double target) {
        target = Math.abs(target);
        // Reorders the shared array in place, so guessCandidates and later calls see this order
        // too.
        stats.sortByRate(strategies, 0, strategies.length - 1);
        for (int i = 0; i < strategies.length; i++) {
            GuessStrategy strategy = strategies[i];
            // The first non-null guess wins. If every strategy returns null, lastGuess is null and
            // lastWeight keeps its earlier value.
            lastGuess = strategy.guess(target);
            if (lastGuess != null) {
                lastWeight = strategy.getWeight();
                break;
            }
        }
        return lastGuess;
    }

    /**
     * 找出与target金额，接近的交易记录
     *
     * @param capacity 最多有多少候选对象
     * @param target   目标值
     * @return 候选交易记录
     */
    public synchronized GuessCandidates guessCandidates(double target, int capacity) {
        GuessCandidates candidates = new GuessCandidates(capacity);

        // The primary guess is added first so it takes a slot ahead of the strategy lists. A
        // fresh guess is made for the current target.
        candidates.addTransaction(guess(target));
        // guess made only its own copy of the target absolute, so the conversion is repeated here
        // for guessAll.
        target = Math.abs(target);
        for (int i = 0; i < strategies.length; i++) {
            GuessStrategy strategy = strategies[i];
            List<Transaction> filtered = strategy.guessAll(target);
            // Once all three type lists are full, the remaining strategies are skipped.
            candidates.addFiltered(filtered);
            if (candidates.isFull()) {
                break;
            }
        }

        return candidates;
    }

    /**
     * 从数据库中加载数据，重新学习
     */
    public void refresh() {
        new LoadTask().execute();
    }

    /**
     * 学习记录
     *
     * @param learns   需要学习的记录
     * @param statDate 统计日期
     */
    public synchronized void learn(List<Transaction> learns, long statDate) {
        lastWeight = -1;
        lastGuess = null;

        // Reloads the stats so they follow the book that is current now.
        stats.load();

        if (learns == null || learns.isEmpty()) {
            return;
        }

        // Reverses the caller's list in place before the strategies see it.
        Collections.reverse(learns);
        learnAll(learns, statDate);
    }

    /**
     * 判断最近一次猜测是否与t一致，并将结果记录到{@link GuessStats}
     *
     * @param t 交易信息
     * @return true，如果准确猜测到了该交易记录
     */
    public synchronized boolean isCorrect(Transaction t) {
        boolean result = false;
        if (lastGuess != null && t != null) {
            // The keys ignore amount and date, so a guess with the right type, project and
            // category counts as a hit.
            result = toKey(lastGuess).equals(toKey(t));
        }
        // A miss is recorded even for a null t once a guess exists. lastGuess isn't cleared, so a
        // repeated call records again.
        if (lastGuess != null) {
            if (result) {
                stats.record(lastWeight, true);
            } else {
                stats.record(lastWeight, false);
            }
        }
        return result;
    }


    public String toKey(Transaction transaction) {
        return GuessStrategy.toKey(transaction);
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // This runs off the main thread, and the learn call below then takes the Guesser lock.
            SQLiteDatabase db = app.getCurrentDatabase();

            List<Transaction> learn = TransactionDao.listRecentOrdinary(db, bookId);
            Guesser.this.learn(learn, System.currentTimeMillis());
            return null;
        }
    }

}
