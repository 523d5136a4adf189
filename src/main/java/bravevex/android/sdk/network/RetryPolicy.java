/*
 * Counts retries for one request.
 */
package bravevex.android.sdk.network;

/**
 * 设置网络数据请求重试策略
 */
public class RetryPolicy {

    private int retryCount;

    private final int maxRetries;

    public RetryPolicy() {
        this(3);
    }

    public RetryPolicy(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * With maxRetries 3, calls one to three return true and later calls false, so there are at
     * most four attempts.
     */
    public boolean shouldRetry() {
        if (retryCount > maxRetries) {
            return false;
        }
        retryCount++;
        return retryCount <= maxRetries;
    }
}
