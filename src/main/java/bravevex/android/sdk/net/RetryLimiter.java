/*
 * Counts retries against a fixed ceiling. With the default of 2, tryAcquire returns true twice and
 * false from then on.
 */
package bravevex.android.sdk.net;

public class RetryLimiter {
    private final int maxCount;
    private int count;

    public RetryLimiter() {
        this(2);
    }

    public RetryLimiter(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * 占用一次重试机会，超过上限时返回false
     */
    public synchronized boolean tryAcquire() {
        if (count > maxCount) {
            return false;
        }
        count++;
        return count <= maxCount;
    }
}
