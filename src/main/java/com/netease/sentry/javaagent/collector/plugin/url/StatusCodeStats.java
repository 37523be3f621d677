package com.netease.sentry.javaagent.collector.plugin.url;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds a shared AtomicLong. Callers increment the instance returned by getCount, so concurrent
 * updates need no extra locking.
 */
public class StatusCodeStats {

    private AtomicLong count = new AtomicLong(0);

    public StatusCodeStats() {
        super();
    }

    /**
     * @return the count
     */
    public AtomicLong getCount() {
        return count;
    }

    /**
     * @param count the count to set
     */
    public void setCount(AtomicLong count) {
        this.count = count;
    }

}
