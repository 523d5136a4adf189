/*
 * Rate limiter for RefreshManager: markRefreshed stamps the current time, and isIntervalElapsed
 * reports whether more than intervalMillis has passed since then.
 */
package bravevex.lonicera.refresh;

public class RefreshThrottle {
    private final long intervalMillis;
    private long lastRefreshTime;

    public RefreshThrottle() {
        this(1000L);
    }

    public RefreshThrottle(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public boolean isIntervalElapsed() {
        // lastRefreshTime starts at 0, so the first check passes. With interval 1000 and a stamp
        // at 5000, a check at 5800 gives false, at 6000 also false, and at 6001 true. abs also
        // lets a clock set backwards pass.
        return Math.abs(System.currentTimeMillis() - lastRefreshTime) > intervalMillis;
    }

    public void markRefreshed() {
        lastRefreshTime = System.currentTimeMillis();
    }
}
