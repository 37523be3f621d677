/*
 * Decides per call whether a Dubbo provider request is traced, based on one configured rate.
 */
package com.netease.sentry.javaagent.collector.config;

import com.netease.sentry.javaagent.trace.ratelimiter.RateLimiter;

public class DubboProviderRateLimiter {

    double traceRateLimiterValue = -1;

    boolean allTrace = false;

    boolean traceEnable = true;

    private RateLimiter traceRateLimiter;

    /**
     * A value of -1 traces everything. Any other value of zero or below disables tracing. A
     * positive value, such as 5.0, builds the limiter that tryAcquire gates, and only this case
     * creates traceRateLimiter.
     */
    public DubboProviderRateLimiter(double traceRateLimiterValue) {
        this.traceRateLimiterValue = traceRateLimiterValue;
        this.allTrace = (this.traceRateLimiterValue == -1);
        if (!allTrace) {
            traceEnable = this.traceRateLimiterValue > 0;
        }

        if (!allTrace && traceEnable) {
            traceRateLimiter = RateLimiter.create(traceRateLimiterValue);
        }
    }

    public boolean traceEnable() {
        if (allTrace) {
            return true;
        } else if (!traceEnable) {
            return false;
        } else {
            return traceRateLimiter.tryAcquire();
        }
    }
}
