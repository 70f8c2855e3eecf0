/*
 * Fixed-window limiter allowing at most rateLimitPerSec calls per window of just over one second;
 * the window restarts at the first call after it ends.
 */
package one.hprof.sdk.java;

import java.util.concurrent.TimeUnit;

public class SimpleRateLimiter {

    private static final long _1_SEC = TimeUnit.SECONDS.toMillis(1);

    private final int rateLimitPerSec;
    private long ratePeriodStart;
    private int ratePeriodItemCount;

    public SimpleRateLimiter(int rateLimitPerSec) {
        this.rateLimitPerSec = rateLimitPerSec;
    }

    public synchronized boolean checkRate() {
        long now = System.currentTimeMillis();
        if (now > ratePeriodStart + _1_SEC) {
            ratePeriodStart = now;
            ratePeriodItemCount = 1;
            return true;
        }

        // With a limit of 10, calls 2 through 10 pass and the 11th fails.
        ratePeriodItemCount++;
        return ratePeriodItemCount <= rateLimitPerSec;
    }
}
