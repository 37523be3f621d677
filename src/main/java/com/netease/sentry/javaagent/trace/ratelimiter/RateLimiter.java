package com.netease.sentry.javaagent.trace.ratelimiter;

/**
 * Token bucket handing out permitsPerSecond permits a second. It stores at most one second of
 * permits (at least one), and starts with one, so the first call is always let through.
 */
public class RateLimiter {
    private final double permitsPerNano;
    private final double maxPermits;
    private double storedPermits;
    private long lastNanos;

    private RateLimiter(double permitsPerSecond) {
        this.permitsPerNano = permitsPerSecond / 1000000000D;
        this.maxPermits = Math.max(1D, permitsPerSecond);
        this.storedPermits = 1D;
        this.lastNanos = System.nanoTime();
    }

    public static RateLimiter create(double permitsPerSecond) {
        if (!(permitsPerSecond > 0D)) {
            throw new IllegalArgumentException("permitsPerSecond must be positive: " + permitsPerSecond);
        }
        return new RateLimiter(permitsPerSecond);
    }

    /**
     * Takes one permit if there is one, without waiting.
     */
    public synchronized boolean tryAcquire() {
        long now = System.nanoTime();
        storedPermits = Math.min(maxPermits, storedPermits + (now - lastNanos) * permitsPerNano);
        lastNanos = now;
        if (storedPermits >= 1D) {
            storedPermits -= 1D;
            return true;
        }
        return false;
    }
}
