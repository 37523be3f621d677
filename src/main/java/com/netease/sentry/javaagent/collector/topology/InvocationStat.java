/*
 * Accumulates lock-free counters for one key: invocations, total time, client-to-server time,
 * errors, the first error trace and a five-bucket latency histogram. Event methods may be called
 * concurrently from many threads. harvest swaps the counters out into a snapshot and resets them
 * for the next period.
 */
package com.netease.sentry.javaagent.collector.topology;

import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 调用统计：次数、耗时、c2s时间、错误及响应时间分布
 */
public class InvocationStat {

    public final AtomicInteger invokeCount = new AtomicInteger(0);

    public final AtomicLong totalTime = new AtomicLong(0);

    public final AtomicLong totalC2STime = new AtomicLong(0);

    public final AtomicInteger errorCount = new AtomicInteger(0);

    public final AtomicReference<String> lastError = new AtomicReference<>();


    public final AtomicInteger ms0_10 = new AtomicInteger(0);
    public final AtomicInteger ms10_100 = new AtomicInteger(0);
    public final AtomicInteger ms100_1000 = new AtomicInteger(0);
    public final AtomicInteger s1_10 = new AtomicInteger(0);
    public final AtomicInteger s10_n = new AtomicInteger(0);

    /**
     * clientStartTime must be wall-clock epoch milliseconds, since it is subtracted from
     * currentTimeMillis; clock skew between hosts can make the sum negative.
     */
    public void onReqArrival(long clientStartTime) {

        // 时间统计：从发送到到达
        totalC2STime.addAndGet(System.currentTimeMillis() - clientStartTime);
    }

    public void onCodeError() {
        errorCount.incrementAndGet();
    }

    /**
     * A null throwable counts nothing; otherwise every throwable counts, but only the first trace
     * since the last harvest is kept.
     */
    public void onThrowable(Throwable t) {
        if (t != null) {
            errorCount.incrementAndGet();
            if (lastError.get() == null) {
                lastError.set(ExceptionUtil.getThrowableStackTrace(t));
            }
        }
    }

    /**
     * Bucket lower bounds are inclusive: 9 ms goes to ms0_10, 10 to ms10_100, 999 to ms100_1000,
     * 1000 to s1_10, and 10000 or more to s10_n.
     */
    public void onInvocation(long usedMs) {
        invokeCount.incrementAndGet();
        totalTime.addAndGet(usedMs);

        if (usedMs < 10) {
            ms0_10.incrementAndGet();
        } else if (usedMs < 100) {
            ms10_100.incrementAndGet();
        } else if (usedMs < 1000) {
            ms100_1000.incrementAndGet();
        } else if (usedMs < 10000) {
            s1_10.incrementAndGet();
        } else {
            s10_n.incrementAndGet();
        }
    }

    protected InvocationStat harvest() {
        // A period with errors but no invocations returns null and leaves the errors, times and
        // trace in place, so they roll into the next harvest.
        int ic = invokeCount.getAndSet(0);
        if (ic > 0) {
            InvocationStat v = new InvocationStat();
            v.invokeCount.set(ic);
            v.errorCount.set(errorCount.getAndSet(0));
            v.totalTime.set(totalTime.getAndSet(0));
            v.totalC2STime.set(totalC2STime.getAndSet(0));

            v.ms0_10.set(ms0_10.getAndSet(0));
            v.ms10_100.set(ms10_100.getAndSet(0));
            v.ms100_1000.set(ms100_1000.getAndSet(0));
            v.s1_10.set(s1_10.getAndSet(0));
            v.s10_n.set(s10_n.getAndSet(0));

            // Taking and nulling the trace lets onThrowable record a fresh first error in the new
            // period.
            v.lastError.set(this.lastError.getAndSet(null));

            return v;
        }

        return null;
    }
}
