/*
 * Accumulates per-queue message metrics in atomic fields so many threads can record at once. It
 * tracks call count, largest message length, total bytes, an error count with one stack trace,
 * total and maximum elapsed time, and a five-bucket latency histogram. Recorders call onMessage,
 * onException and onFinally. A reader drains the fields through the getters, which hand back the
 * live atomics rather than snapshots.
 */
package com.netease.sentry.javaagent.collector.plugin.nqs;

import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class NqsStats {

    private final AtomicLong invokeCount = new AtomicLong(0);
    private final AtomicInteger maxLen = new AtomicInteger(0);
    private final AtomicLong totalBytes = new AtomicLong(0);
    private final AtomicInteger errorCount = new AtomicInteger(0);
    private final AtomicReference<String> lastError = new AtomicReference<String>(null);
    /**
     * Times are kept in whatever unit is passed to onFinally; the bucketing there divides by
     * 1,000,000, treating that unit as nanoseconds.
     */
    private AtomicLong invokeTotalTime = new AtomicLong(0);
    private AtomicLong invokeMaxTime = new AtomicLong(0);

    public final AtomicInteger ms0_10 = new AtomicInteger(0);
    public final AtomicInteger ms10_100 = new AtomicInteger(0);
    public final AtomicInteger ms100_1000 = new AtomicInteger(0);
    public final AtomicInteger s1_10 = new AtomicInteger(0);
    public final AtomicInteger s10_n = new AtomicInteger(0);

    public AtomicLong getInvokeCount() {
        return invokeCount;
    }

    public AtomicInteger getMaxLen() {
        return maxLen;
    }

    public AtomicLong getTotalBytes() {
        return totalBytes;
    }

    public AtomicInteger getErrorCount() {
        return errorCount;
    }

    public AtomicReference<String> getLastError() {
        return lastError;
    }

    public AtomicLong getInvokeTotalTime() {
        return invokeTotalTime;
    }

    public AtomicLong getInvokeMaxTime() {
        return invokeMaxTime;
    }

    public AtomicInteger getMs0_10() {
        return ms0_10;
    }

    public AtomicInteger getMs10_100() {
        return ms10_100;
    }

    public AtomicInteger getMs100_1000() {
        return ms100_1000;
    }

    public AtomicInteger getS1_10() {
        return s1_10;
    }

    public AtomicInteger getS10_n() {
        return s10_n;
    }

    public void onMessage(int len) {
        invokeCount.incrementAndGet();
        // setMaxValue keeps the largest length seen since the last reset, while totalBytes sums
        // every length.
        ConcurrentUtil.setMaxValue(maxLen, len);
        totalBytes.addAndGet(len);
    }

    public void onException(Throwable e) {
        errorCount.incrementAndGet();
        // Only the first error since lastError was last cleared keeps its stack trace; later
        // errors only raise errorCount.
        if (null == lastError.get()) {
            lastError.set(ExceptionUtil.getThrowableStackTrace(e));
        }
    }

    public void onFinally(long timeUsed) {
        // The sum and the maximum use the raw value, before the conversion below.
        invokeTotalTime.getAndAdd(timeUsed);
        ConcurrentUtil.setMaxValue(invokeMaxTime, timeUsed);
        // Example: 25,000,000 becomes 25 ms and lands in ms10_100, while 10,000 ms or more goes to
        // s10_n.
        timeUsed = timeUsed / 1000000;
        if (timeUsed < 10) {
            ms0_10.incrementAndGet();
        } else if (timeUsed < 100) {
            ms10_100.incrementAndGet();
        } else if (timeUsed < 1000) {
            ms100_1000.incrementAndGet();
        } else if (timeUsed < 10000) {
            s1_10.incrementAndGet();
        } else {
            s10_n.incrementAndGet();
        }
    }
}
