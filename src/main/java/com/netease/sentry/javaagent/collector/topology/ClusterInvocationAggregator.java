/*
 * Keeps call statistics keyed by request URL and cluster, using per-thread state for a call in
 * flight. The call order is setSrcOrTarget and optional setSrcTime, then onStart with the URL,
 * then optional onThrowable, then onFinally, which always clears the thread state. At each harvest
 * every key pair with at least one invocation becomes a row that carries the URL, cluster,
 * counters, latency buckets and the first error trace of the period.
 */
package com.netease.sentry.javaagent.collector.topology;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;
import com.netease.sentry.javaagent.collector.config.UrlIncludePattern;
import com.netease.sentry.javaagent.collector.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * start --> onThrowable --> [onCodeError] --> finally
 */
public class ClusterInvocationAggregator extends MultiPrimaryKeyAggregator<InvocationStat> {

    /**
     * Set only by onStart, so events arriving before it find no key and are ignored.
     */
    private final ThreadLocal<String> reqUrl = new ThreadLocal<>();
    private final ThreadLocal<Long> startTime = new ThreadLocal<>();
    private final ThreadLocal<Long> srcTime = new ThreadLocal<>();
    private final ThreadLocal<String> srcOrTarget = new ThreadLocal<>();
    private final ThreadLocal<UrlIncludePattern> urlPattern = new ThreadLocal<>();

    @Override
    protected int primaryKeyLength() {
        // Two parts, URL then cluster, matching the order in getValue and in key.get(0) and
        // key.get(1).
        return 2;
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey key, InvocationStat value) {
        // A null result means no invocations since the last harvest, and no row is built.
        InvocationStat stat = value.harvest();
        if (stat == null) {
            return null;
        }
        Map<String, Object> row = new HashMap<>(16);
        row.put("url", key.get(0));
        row.put("cluster", key.get(1));
        row.put("invokeCount", stat.invokeCount.get());
        row.put("totalTime", stat.totalTime.get());
        row.put("totalC2STime", stat.totalC2STime.get());
        row.put("errorCount", stat.errorCount.get());
        row.put("ms0_10", stat.ms0_10.get());
        row.put("ms10_100", stat.ms10_100.get());
        row.put("ms100_1000", stat.ms100_1000.get());
        row.put("s1_10", stat.s1_10.get());
        row.put("s10_n", stat.s10_n.get());

        // Holds at most one stack trace per period, the first one recorded since the last harvest.
        row.put("lastError", stat.lastError.get());

        return row;
    }

    @Override
    protected Class<InvocationStat> getValueType() {
        return InvocationStat.class;
    }

    @Override
    public String getModelName() {
        return "clusterInvocation";
    }

    public void setSrcOrTarget(String srcOrTarget) {
        this.srcOrTarget.set(srcOrTarget);
    }

    public void setSrcTime(long srcTime) {
        this.srcTime.set(srcTime);
    }

    /**
     * The pattern is stored before delegating so the code check in onFinally(long, int) can use
     * it.
     */
    public void onStart(long nanoTimeStart, String url, UrlIncludePattern urlPattern) {
        this.urlPattern.set(urlPattern);
        onStart(nanoTimeStart, url);
    }

    /**
     * The URL must be set before the c2s check below, because getStat needs both URL and cluster
     * to find a stat.
     */
    public void onStart(long nanoTimeStart, String url) {
        startTime.set(nanoTimeStart);
        reqUrl.set(url);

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
     * The status code is only checked when onStart received a pattern; otherwise it is ignored.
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
        // Timing needs both a resolved stat and a recorded start, so a call without onStart is not
        // counted.
        if (stat != null && startTime.get() != null) {
            long usedMs = Util.nanoToMs(nanoTimeEnd - startTime.get());
            stat.onInvocation(usedMs);
        }

        clear();
    }

    private InvocationStat getStat() {
        // Either key part missing means the call is not attributed anywhere.
        if (reqUrl.get() == null || srcOrTarget.get() == null) {
            return null;
        }

        return getValue(reqUrl.get(), srcOrTarget.get());
    }

    /**
     * Every per-call field is removed, including the URL, so pooled threads do not reuse a
     * previous request's key.
     */
    private void clear() {
        startTime.remove();
        srcOrTarget.remove();
        urlPattern.remove();

        reqUrl.remove();
        srcTime.remove();
    }

}
