/*
 * Base class for strategies that learn from past transactions and, given an amount, pick a likely
 * transaction. Subclasses implement learn, guess and guessAll. The shared helpers here rank
 * transactions by the distance between their absolute amount and the target. The two group helpers
 * take transactions grouped under string keys and use group size and the dispersion score to
 * decide whether a group may answer with its closest member.
 */
package bravevex.lonicera.guess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.stats.DescriptiveStatistics;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.util2.StringUtils;

/**
 * 猜测策略
 */
public abstract class GuessStrategy {
    /**
     * The weight also serves as the level under which GuessStats records this strategy's hits.
     */
    private int weight;

    public GuessStrategy(int weight) {
        this.weight = weight;
    }


    /**
     * Transactions with the same type, project id and category id give the same key; amount and
     * date are not part of it.
     */
    public static String toKey(Transaction t) {
        return t.type.name() + StringUtils.padNumber(t.projectId, 20) + StringUtils.padNumber(t.categoryId, 20);
    }

    /**
     * 获得策略权重值
     *
     * @return 权重值
     */
    public int getWeight() {
        return weight;
    }

    /**
     * 从list中选择离target最近的N个交易记录。 <br/>
     * 注意：list的顺序，可能发生变化。该函数内部会对list中的元素排序。
     *
     * @param list   交易记录list
     * @param target 目标值
     * @param n      需要几条记录
     * @return 离target最近的N个交易记录
     */
    public List<Transaction> nearestN(List<Transaction> list, final double target, int n) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        // Orders by the distance of the absolute amount from the target, then by signed amount,
        // then by oldest datePosted first. For example, with target 50, amounts 48, -52 and 55 sit
        // at distances 2, 2 and 5, and -52 comes before 48 on the signed tie-break.
        Collections.sort(list, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction t1, Transaction t2) {
                int c = Double.compare(Math.abs(Math.abs(t1.amount) - target), Math.abs(Math.abs(t2.amount) - target));
                if (c != 0) {
                    return c;
                }
                c = Double.compare(t1.amount, t2.amount);
                if (c != 0) {
                    return c;
                }
                return Integer.compare(t1.datePosted, t2.datePosted);
            }
        });

        // Copies the first n entries so the result is independent of the sorted input; an n larger
        // than the list returns every entry.
        return new ArrayList<>(list.subList(0, Math.min(list.size(), n)));
    }


    /**
     * 根据target，猜测交易记录
     *
     * @param target 目标值
     * @return 交易记录
     */
    public abstract Transaction guess(double target);

    /**
     * 从list中选择与target金额最接近的交易记录
     *
     * @param transactions list
     * @param target       目标值
     * @return 与target金额最接近的交易记录
     */
    public Transaction closest(List<Transaction> transactions, double target) {
        if (transactions == null || transactions.isEmpty()) {
            return null;
        }

        Transaction transaction = null;
        // Keeps the first entry with the smallest distance. On an equal distance it switches only
        // to an entry with exactly the same amount and an earlier datePosted, so against 50,
        // amounts 48 and -52 keep whichever came first.
        double bestDiff = Double.MAX_VALUE;
        for (int i = 0; i < transactions.size(); i++) {
            Transaction t = transactions.get(i);
            double diff = Math.abs(Math.abs(t.amount) - target);
            if (transaction == null || diff < bestDiff) {
                transaction = t;
                bestDiff = diff;
            } else if (diff == bestDiff) {
                if (t.amount == transaction.amount && t.datePosted < transaction.datePosted) {
                    transaction = t;
                }
            }
        }

        return transaction;
    }

    public Transaction guessFromGroups(Map<String, List<Transaction>> groups, double target) {
        if (groups.isEmpty()) {
            return null;
        }

        // total counts the members of every group, and largest ends up as the first group to reach
        // the biggest size.
        int total = 0;
        List<Transaction> largest = null;
        int maxSize = 0;
        for (List<Transaction> list : groups.values()) {
            total += list.size();
            if (!list.isEmpty() && list.size() > maxSize) {
                maxSize = list.size();
                largest = list;
            }
        }

        // Fewer than two transactions overall, or a largest group of one, gives no guess.
        if (total < 2) {
            return null;
        }

        if (largest == null || largest.isEmpty()) {
            return null;
        }

        if (maxSize < 2) {
            return null;
        }

        // This is the largest group's share as a percentage. For example, 8 of 10 gives 80, which
        // needs a dispersion of at least 0.01; 6 of 10 gives 60, which needs at least 0.3; a share
        // below 50 returns null.
        float rate = maxSize * 100.0f / total;

        if (rate >= 80) {
            double dispersion = dispersion(largest, target);
            if (dispersion >= 0.01) {
                return closest(largest, target);
            }
        } else if (rate >= 50) {
            double dispersion = dispersion(largest, target);
            if (dispersion >= 0.3) {
                return closest(largest, target);
            }
        }

        return null;
    }

    /**
     * 学习记录
     *
     * @param transactions 需要学习的记录
     * @param statDate     统计日期
     */
    public abstract void learn(List<Transaction> transactions, long statDate);

    /**
     * 计算离散度
     *
     * @param transactions 交易记录
     * @param target       目标金额
     * @return 离散度
     */
    public double dispersion(List<Transaction> transactions, double target) {
        // Null or empty input scores 0, which fails the dispersion checks in both group methods.
        if (transactions == null || transactions.isEmpty()) {
            return 0;
        }

        double[] amounts = new double[transactions.size()];
        for (int i = 0; i < transactions.size(); i++) {
            Transaction t = transactions.get(i);
            amounts[i] = Math.abs(t.amount);
        }

        return DescriptiveStatistics.probabilityNear(amounts, target);
    }

    /**
     * 找出与target金额足够接近的交易记录。
     *
     * @param target 目标值
     * @return list of transaction
     */
    public abstract List<Transaction> guessAll(double target);

    /**
     * 从transactions中，找出与target足够接近的交易记录。
     *
     * @param transactions list of transaction
     * @param target       目标金额
     * @return list of transactions
     */
    public List<Transaction> guessAllFromGroups(Map<String, List<Transaction>> transactions, final double target) {
        if (transactions.isEmpty()) {
            return null;
        }

        // Any group of two or more members can add its closest member, so the result may hold
        // several transactions. An empty list means no group qualified; null means fewer than two
        // transactions overall.
        List<Transaction> result = new ArrayList<>();
        int total = 0;
        for (List<Transaction> list : transactions.values()) {
            total += list.size();
        }
        if (total < 2) {
            return null;
        }

        for (List<Transaction> list : transactions.values()) {
            if (list == null || list.size() < 2) {
                continue;
            }
            float rate = list.size() * 100.0f / total;
            // A group needs at least 1 percent of all transactions; for example, 2 of 250 gives
            // 0.8 and is skipped.
            if (rate >= 1) {
                double dispersion = dispersion(list, target);
                if (dispersion >= 0.01) {
                    Transaction guess = closest(list, target);
                    if (guess != null) {
                        result.add(guess);
                    }
                }
            }
        }

        return result;
    }
}
