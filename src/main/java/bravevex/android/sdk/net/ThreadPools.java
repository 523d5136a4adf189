/*
 * Builds executors sized from the CPU count. With 8 processors the core size is max(2, min(7, 4))
 * = 4 and the maximum is 8 * 2 + 1 = 17; with 2 processors the core size is 2.
 */
package bravevex.android.sdk.net;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池工厂
 */
public class ThreadPools {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    private static final int maxPoolSize = cpuCount * 2 + 1;

    /**
     * 创建无界线程池，队列容量无界，所有任务均会提交到队列
     * 拒绝策略：丢弃
     */
    public static ThreadPoolExecutor newUnboundedPool() {
        // With an unbounded queue, ThreadPoolExecutor never grows past the core size, so
        // maxPoolSize has no effect here.
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * 创建有界线程池，队列容量不超过{@link #maxPoolSize}*10，线程池可扩充到{@link #maxPoolSize}.
     * 拒绝策略：丢弃
     */
    public static ThreadPoolExecutor newBoundedPool() {
        // Threads beyond the core size start only when the queue is full; once the maximum is also
        // reached, DiscardPolicy drops tasks silently.
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(maxPoolSize * 10),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * 创建延迟线程池，任务提交后会进入队列等候条件成熟，线程池大小为{@link #corePoolSize}
     */
    public static ScheduledThreadPoolExecutor newScheduledPool() {
        return new ScheduledThreadPoolExecutor(corePoolSize);
    }
}
