/*
 * Per-pool counters that worker threads fill after each task and the aggregator reads. The two
 * descriptive strings are plain fields that the aggregator fills once, lazily. The other fields
 * are atomics because many workers of one pool update them at once.
 */
package com.netease.sentry.javaagent.collector.plugin.threadpool;

import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ThreadPoolStat {
    public String rejectPolicy = null;
    public String workQueue = null;
    public final AtomicReference<String> threadNameSample = new AtomicReference<String>(null);
    public final AtomicInteger totalTask = new AtomicInteger(0);
    public final AtomicInteger errorTask = new AtomicInteger(0);
    public final AtomicLong totalTime = new AtomicLong(0L);
    public final AtomicReference<String> lastError = new AtomicReference<String>(null);

    /**
     * Keeps the first worker thread name seen; compareAndSet lets only one of several racing
     * threads set it.
     */
    public void sampleThreadName() {
        if (threadNameSample.get() == null) {
            threadNameSample.compareAndSet(null, Thread.currentThread().getName());
        }
    }

    public void afterExecute(long delayMs, Throwable e) {
        if (e != null) {
            errorTask.incrementAndGet();
            // Only the first error's stack trace is kept until the aggregator drains lastError.
            if (lastError.get() == null) {
                lastError.set(ExceptionUtil.getThrowableStackTrace(e));
            }
        }
        totalTask.incrementAndGet();
        totalTime.addAndGet(delayMs);
    }
}
