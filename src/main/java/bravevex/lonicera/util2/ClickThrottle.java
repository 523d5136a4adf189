/*
 * Keeps one process-wide record of the last marked time and a count of pending tasks, shared by
 * every caller through static state. All methods lock the class, so a check and a mark from
 * different threads don't interleave.
 */
package bravevex.lonicera.util2;

/**
 * 点击节流阀
 */
public class ClickThrottle {
    /**
     * 进行中的任务数
     */
    private static int pendingCount = 0;

    /**
     * 上次操作的时刻
     */
    private static long lastTime = 0;

    /**
     * 记录当前操作的时刻
     */
    public synchronized static void markTime() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * 距离上次操作时间是否在给定范围内
     *
     * @param range 时间，毫秒
     */
    public synchronized static boolean isWithin(long range) {
        long now = System.currentTimeMillis();
        // After clearTime, lastTime is 0 and the difference is the whole epoch time, so any
        // realistic range gives false.
        return now - lastTime <= range;
    }

    /**
     * 清理上一次操作的时刻
     */
    public synchronized static void clearTime() {
        lastTime = 0;
    }

    /**
     * 减少一个进行中的任务
     */
    public synchronized static void release() {
        if (pendingCount > 0) {
            pendingCount--;
        }
    }

    /**
     * 增加一个任务
     */
    public synchronized static void acquire() {
        pendingCount++;
    }

    /**
     * 上一次标记的时刻是否在3秒以内
     */
    public synchronized static boolean isRecent() {
        return System.currentTimeMillis() - lastTime <= 3000;
    }

    /**
     * 是否有任务正在进行中
     */
    public synchronized static boolean isBusy() {
        return pendingCount > 0;
    }

}
