package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.ColectorNames;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.MatchResult;
import com.netease.sentry.javaagent.collector.config.UrlIncludePattern;
import com.netease.sentry.javaagent.collector.config.UrlIncludePatternAll;
import com.netease.sentry.javaagent.collector.config.UrlPattern;
import com.netease.sentry.javaagent.collector.topology.ClusterAggregator;
import com.netease.sentry.javaagent.collector.topology.ClusterInvocationAggregator;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;
import com.netease.sentry.javaagent.collector.util.StringUtils;

/**
 * Incoming HTTP requests of the servlet containers. The woven code calls, on the request's thread:
 * setSource/setSourceTime, onMatch, onStart (matched or not), onStartCollectNativeUrlInfo,
 * optionally onHeaderSizeGot and onThrowable, and always onFinally, which clears the thread's state.
 */
public class UrlStatsCollector extends Collector {

    private static final UrlStatsAggregator URL_STATS_AGGREGATOR = new UrlStatsAggregator();
    private static final UrlCodeCountAggregator URL_CODE_COUNT_AGGREGATOR = new UrlCodeCountAggregator();
    private static final ReqHeaderSizeAggregator REQ_HEADER_SIZE_AGGREGATOR = new ReqHeaderSizeAggregator();
    private static final ServerInfoAggregator SERVER_INFO_AGGREGATOR = new ServerInfoAggregator();
    public static final ClusterInvocationAggregator CLUSTER_INVOCATION_AGGREGATOR = new ClusterInvocationAggregator();
    public static final ClusterAggregator CLUSTER_AGGREGATOR = new ClusterAggregator();

    /**
     * Success codes for URLs that matched no pattern.
     */
    private static final UrlIncludePatternAll DEFAULT_SUCC_CODE_PATTERN = new UrlIncludePatternAll();

    private static final ThreadLocal<UrlStats> statsLocal = new ThreadLocal<UrlStats>();
    private static final ThreadLocal<Long> startLocal = new ThreadLocal<Long>();
    private static final ThreadLocal<String> nativeUrlLocal = new ThreadLocal<String>();
    private static final ThreadLocal<Boolean> thrownLocal = new ThreadLocal<Boolean>();

    public static UrlStatsCollector instance = new UrlStatsCollector();

    static {
        instance.addModelAggregator(URL_STATS_AGGREGATOR);
        instance.addModelAggregator(URL_CODE_COUNT_AGGREGATOR);
        instance.addModelAggregator(REQ_HEADER_SIZE_AGGREGATOR);
        instance.addModelAggregator(SERVER_INFO_AGGREGATOR);
        instance.addModelAggregator(CLUSTER_INVOCATION_AGGREGATOR);
        instance.addModelAggregator(CLUSTER_AGGREGATOR);
    }

    @Override
    public String getCollectorName() {
        return ColectorNames.COLLECTOR_URL;
    }

    public static void setServerVersion(String version) {
        SERVER_INFO_AGGREGATOR.setServerVersion(version);
    }

    /**
     * The caller's cluster from the request header; null when the caller sent none.
     */
    public static void setSource(String srcCluster) {
        if (!instance.isEnable()) {
            return;
        }
        CLUSTER_INVOCATION_AGGREGATOR.setSrcOrTarget(srcCluster);
        CLUSTER_AGGREGATOR.setSrcOrTarget(srcCluster);
    }

    /**
     * The caller's send time in ms since the epoch, as text; null or not a number is ignored.
     */
    public static void setSourceTime(String srcTime) {
        if (!instance.isEnable() || StringUtils.isBlank(srcTime)) {
            return;
        }
        long time;
        try {
            time = Long.parseLong(srcTime.trim());
        } catch (NumberFormatException e) {
            return;
        }
        CLUSTER_INVOCATION_AGGREGATOR.setSrcTime(time);
        CLUSTER_AGGREGATOR.setSrcTime(time);
    }

    /**
     * Null when disabled, with no URL pattern configured, or when no pattern matches.
     */
    public static MatchResult onMatch(String requestURI) {
        UrlPattern pattern = ConfigManager.getUrlPattern();
        if (!instance.isEnable() || pattern == null || requestURI == null) {
            return null;
        }
        return pattern.matchedUrl(requestURI);
    }

    /**
     * A request that matched no pattern: only the cluster sees it.
     */
    public static void onStart() {
        if (!instance.isEnable()) {
            return;
        }
        CLUSTER_AGGREGATOR.onStart(System.nanoTime());
    }

    public static void onStart(String targetUrl, String method, UrlIncludePattern pattern) {
        if (!instance.isEnable()) {
            return;
        }
        if (StringUtils.isBlank(targetUrl)) {
            onStart();
            return;
        }
        UrlStats stats = URL_STATS_AGGREGATOR.getUrlStats(targetUrl, method);
        stats.setPattern(pattern);
        long start = stats.onStart();
        statsLocal.set(stats);
        startLocal.set(start);
        CLUSTER_INVOCATION_AGGREGATOR.onStart(start, targetUrl, pattern);
        CLUSTER_AGGREGATOR.onStart(start, pattern);
        URL_CODE_COUNT_AGGREGATOR.onStartCollectTargetUrlInfo(targetUrl, pattern);
    }

    /**
     * The raw request URI of the matched request, reported as the slowest URL of its target.
     */
    public static void onStartCollectNativeUrlInfo(String requestURI) {
        if (statsLocal.get() != null) {
            nativeUrlLocal.set(requestURI);
        }
    }

    public static void onHeaderSizeGot(String url, String method, int sizeInBytes) {
        if (!instance.isEnable() || StringUtils.isBlank(url)) {
            return;
        }
        REQ_HEADER_SIZE_AGGREGATOR.onHeaderSizeGot(url, method, sizeInBytes);
    }

    public static void onThrowable(Throwable t) {
        UrlStats stats = statsLocal.get();
        if (stats != null) {
            stats.onThrowable(t);
            if (t != null && stats.lastError.get() == null) {
                stats.lastError.compareAndSet(null, ExceptionUtil.getThrowableStackTrace(t));
            }
        }
        thrownLocal.set(Boolean.TRUE);
        CLUSTER_INVOCATION_AGGREGATOR.onThrowable(t);
        CLUSTER_AGGREGATOR.onThrowable(t);
    }

    /**
     * Ends the request on this thread. Without a matching onStart only the thread's state is
     * cleared (and unmatched failure codes counted, when so configured). After onThrowable a
     * status below 400 counts as 500.
     */
    public static void onFinally(String requestURI, int status) {
        long end = System.nanoTime();
        UrlStats stats = statsLocal.get();
        Long start = startLocal.get();
        String nativeUrl = nativeUrlLocal.get();
        boolean thrown = thrownLocal.get() != null;
        // The container answers an exception that left its handler with 500, after this point.
        if (thrown && status < 400) {
            status = 500;
        }
        statsLocal.remove();
        startLocal.remove();
        nativeUrlLocal.remove();
        thrownLocal.remove();
        try {
            if (stats != null && start != null) {
                stats.onFinally(start, nativeUrl == null ? requestURI : nativeUrl, status);
                // A thrown failure was already counted once.
                if (!thrown) {
                    stats.ifNeedIncrementErrorCount(status);
                }
                if (status == 200) {
                    stats.has200 = true;
                }
            }
            if (instance.isEnable()) {
                URL_CODE_COUNT_AGGREGATOR.onCodeByUrl(requestURI, status, DEFAULT_SUCC_CODE_PATTERN);
            }
        } finally {
            CLUSTER_INVOCATION_AGGREGATOR.onFinally(end, status);
            CLUSTER_AGGREGATOR.onFinally(end, status);
        }
    }
}
