/*
 * Extends SectionStats with maximum-latency tracking per stats entry. Each onFinally returns the
 * elapsed value from the superclass and, when that value becomes the new maximum, records the
 * native URL. ifNeedIncrementErrorCount counts a status as an error only when a pattern is set and
 * rejects the code. harvestMaxTimeNativeUrl resets the maximum and returns the stored URL.
 */
package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.config.UrlIncludePattern;
import com.netease.sentry.javaagent.collector.plugin.helper.LogHelper;
import com.netease.sentry.javaagent.collector.stats.SectionStats;
import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class UrlStats extends SectionStats {

    private AtomicReference<String> maxTimeUsedUrl = new AtomicReference<String>();

    public final AtomicLong maxUsed = new AtomicLong(0);
    /**
     * 标记此Url是否有个200 OK的返回
     * 只要出现了一个200的返回就认为是TRUE
     */
    public volatile boolean has200 = false;
    private UrlIncludePattern pattern;

    /**
     * @deprecated 使用{@link #onFinally(long, String, int)}
     */
    @Deprecated
    public long onFinally(long start, String nativeUrl) {
        long u = super.onFinally(start);
        if (ConcurrentUtil.setMaxValue(maxUsed, u)) {
            maxTimeUsedUrl.set(nativeUrl);
        }
        return u;
    }

    public long onFinally(long start, String nativeUrl, int code) {
        long u = super.onFinally(start);
        // The URL is replaced only when this call's elapsed time raised maxUsed.
        if (ConcurrentUtil.setMaxValue(maxUsed, u)) {
            maxTimeUsedUrl.set(nativeUrl);
        }
        return u;
    }

    public void ifNeedIncrementErrorCount(int code) {
        try {
            // With no pattern set, no code counts as an error, and any failure in the check is
            // logged, not thrown.
            if (null != pattern && !pattern.isSuccCode(code)) {
                errorCount.incrementAndGet();
            }
        } catch (Throwable e) {
            LogHelper.error(e);
        }
    }

    public String harvestMaxTimeNativeUrl() {
        // Each harvest resets the maximum to 0 and the URL to null, so the next period starts
        // fresh.
        maxUsed.getAndSet(0);
        return maxTimeUsedUrl.getAndSet(null);
    }

    public void setPattern(UrlIncludePattern pattern) {
        this.pattern = pattern;
    }
}
