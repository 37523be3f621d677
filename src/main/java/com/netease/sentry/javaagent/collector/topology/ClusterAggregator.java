/*
 * Gathers per-cluster call statistics on the current thread and hands them out as one row per
 * cluster each time the parent aggregator harvests. Callers first set the cluster and, optionally,
 * the client send time, then call onStart, optionally onThrowable, and finally onFinally. Per-call
 * state lives in ThreadLocals, so each call must be on one thread. onFinally always clears that
 * state, so a later call on a pooled thread starts fresh.
 */
package com.netease.sentry.javaagent.collector.topology;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.config.UrlIncludePattern;
import com.netease.sentry.javaagent.collector.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地集群的相关统计，主要包含i)到达率 ii)响应时间分布 iii)总的c2s时间
 */
public class ClusterAggregator extends SinglePrimaryKeyAggregator<InvocationStat> {

    /**
     * Nanosecond start of the current call; onFinally skips timing when it is absent.
     */
    private final ThreadLocal<Long> startTime = new ThreadLocal<>();
    /**
     * Client send time in wall-clock milliseconds; only when set does onStart add client-to-server
     * time.
     */
    private final ThreadLocal<Long> srcTime = new ThreadLocal<>();
    /**
     * Cluster key for the current call; with no key every event is silently dropped.
     */
    private final ThreadLocal<String> srcOrTarget = new ThreadLocal<>();
    /**
     * Only present when the call started via the pattern overload, enabling status-code error
     * checks in onFinally.
     */
    private final ThreadLocal<UrlIncludePattern> urlPattern = new ThreadLocal<>();

    @Override
    protected Class<InvocationStat> getValueType() {
        return InvocationStat.class;
    }

    @Override
    public String getModelName() {
        return "cluster";
    }

    @Override
    protected Map<String, Object> constructItemRow(String key, InvocationStat value) {
        // harvest resets the live counters and returns null when no invocation was recorded, so
        // idle clusters produce no row.
        InvocationStat stat = value.harvest();
        if (stat == null) {
            return null;
        }
        Map<String, Object> row = new HashMap<>(16);
        row.put("cluster", key);
        row.put("invokeCount", stat.invokeCount.get());
        row.put("totalTime", stat.totalTime.get());
        row.put("totalC2STime", stat.totalC2STime.get());
        row.put("errorCount", stat.errorCount.get());
        row.put("ms0_10", stat.ms0_10.get());
        row.put("ms10_100", stat.ms10_100.get());
        row.put("ms100_1000", stat.ms100_1000.get());
        row.put("s1_10", stat.s1_10.get());
        row.put("s10_n", stat.s10_n.get());

        return row;
    }

    public void setSrcOrTarget(String srcOrTarget) {
        this.srcOrTarget.set(srcOrTarget);
    }

    public void setSrcTime(long srcTime) {
        this.srcTime.set(srcTime);
    }

    /**
     * Stores the pattern before delegating so onFinally(long, int) can judge the status code.
     */
    public void onStart(long nanoTimeStart, UrlIncludePattern urlPattern) {
        this.urlPattern.set(urlPattern);
        onStart(nanoTimeStart);
    }

    public void onStart(long nanoTimeStart) {
        startTime.set(nanoTimeStart);

        // 只有在发送时间被记录的情况下才统计c2s时间
        if (srcTime.get() != null) {
            InvocationStat stat = getStat();
            if (stat != null) {
                stat.onReqArrival(srcTime.get());
            }
        }
    }

    public void onThrowable(Throwable e) {
        InvocationStat stat = getStat();
        if (stat != null) {
            stat.onThrowable(e);
        }
    }

    /**
     * A non-success code counts one error even if onThrowable already counted one for the same
     * call.
     */
    public void onFinally(long nanoTimeEnd, int code) {
        if (null != urlPattern.get()) {
            if (!urlPattern.get().isSuccCode(code)) {
                InvocationStat stat = getStat();
                if (stat != null) {
                    stat.onCodeError();
                }
            }
        }

        onFinally(nanoTimeEnd);
    }

    public void onFinally(long nanoTimeEnd) {
        InvocationStat stat = getStat();
        // Example: if the elapsed nanoseconds convert to 250 ms, the call is counted once, adds
        // 250 to totalTime and falls into the 100 to 1000 ms bucket.
        if (stat != null && startTime.get() != null) {
            long usedMs = Util.nanoToMs(nanoTimeEnd - startTime.get());
            stat.onInvocation(usedMs);
        }

        // Runs even when no stat was found, so stale thread state never carries into the next
        // call.
        clear();
    }

    private InvocationStat getStat() {
        String cluster = srcOrTarget.get();

        if (cluster == null) {
            return null;
        }

        return getValue(cluster);
    }

    private void clear() {
        startTime.remove();
        srcOrTarget.remove();
        srcTime.remove();
        urlPattern.remove();
    }

}
