/*
 * Summarizes a budget's use. getRemaining gives total minus spent, for example 500 - 320 = 180,
 * and getExtra gives extra; each returns -1 when its flag is false.
 */
package bravevex.lonicera.model;

/**
 * 预算进度
 */
public class BudgetProgress {
    //预算
    public Budget budget;
    //总预算
    public double total;
    //已支出
    public double spent;
    //是否还有剩余
    public boolean hasRemaining = false;
    //是否有超出
    public boolean hasExtra = false;
    //超出
    public double extra;

    public double getRemaining() {
        return hasRemaining ? total - spent : -1;
    }

    public double getExtra() {
        return hasExtra ? extra : -1;
    }
}
