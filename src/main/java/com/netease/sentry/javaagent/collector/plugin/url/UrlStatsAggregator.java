/*
 * Keeps one UrlStats per (url, method) pair and turns each into a report row at harvest.
 * UrlStatsCollector.onStart looks up a request's stats through getUrlStats, and constructItemRow
 * later reads them out together with the key parts.
 */
package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;
import com.netease.sentry.javaagent.collector.stats.SectionStatsValue;
import com.netease.sentry.javaagent.collector.util.MapUtils;

import java.util.Map;

/**
 * Per-URL stats keyed by (target url, method), with the native URL of the slowest request of the
 * interval.
 */
public class UrlStatsAggregator extends MultiPrimaryKeyAggregator<UrlStats> {

    @Override
    protected int primaryKeyLength() {
        // The key has two parts: index 0 is the target url and index 1 the method. getUrlStats
        // passes them in that order, and constructItemRow reads them back the same way.
        return 2;
    }

    @Override
    protected Class<UrlStats> getValueType() {
        return UrlStats.class;
    }

    @Override
    public String getModelName() {
        return "url";
    }

    public UrlStats getUrlStats(String url, String method) {
        return getValue(url, method);
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, UrlStats value) {
        // The slowest native URL is read before value.harvest() is called. It is discarded if the
        // harvest then returns null.
        String maxTimeUsedUrl = value.harvestMaxTimeNativeUrl();
        SectionStatsValue v = value.harvest();
        // A null harvest gives no row for this key in the interval.
        if (v == null) {
            return null;
        }
        // has200 is read directly from the UrlStats value; UrlStatsCollector.onFinally sets it
        // when a matched request ends with status 200.
        return new MapUtils.Builder<String, Object>()
                .put("url", primaryKey.get(0))
                .put("method", primaryKey.get(1))
                .put("invokeCount", v.getInvokeCount())
                .put("runningCount", v.getRunningCount())
                .put("totalTime", v.getTotalTime())
                .put("concurrentMax", v.getConcurrentMax())
                .put("errorCount", v.getErrorCount())
                .put("maxTime", v.getMaxTime())
                .put("lastError", v.getLastError())
                .put("ms0_10", v.getMs0_10())
                .put("ms10_100", v.getMs10_100())
                .put("ms100_1000", v.getMs100_1000())
                .put("ms100_200", v.getMs100_200())
                .put("ms200_300", v.getMs200_300())
                .put("ms300_500", v.getMs300_500())
                .put("ms500_700", v.getMs500_700())
                .put("ms700_1000", v.getMs700_1000())
                .put("s1_10", v.getS1_10())
                .put("s10_n", v.getS10_n())
                .put("maxTimeUsedUrl", maxTimeUsedUrl)
                .put("has200", value.has200)
                .build();
    }
}
