/*
 * Flattens one harvested snapshot of call stats for a URL and method into a report row: counters,
 * the concurrency and duration maxima, the last error, and latency buckets.
 */
package com.netease.sentry.javaagent.collector.plugin.okhttp.monitor;

import com.netease.sentry.javaagent.collector.plugin.httpclient4.InvocationStats;
import com.netease.sentry.javaagent.collector.util.MapUtils;

import java.util.Map;

public class OkHttpInvocationInfo extends InvocationStats {

    public Map<String, Object> harvestAndToRow(String url, String method) {
        InvocationStatsValue v = harvest();
        // No snapshot gives a null row, which the aggregator's constructItemRow returns as is.
        if (v == null) {
            return null;
        }
        // Reports the coarse ms100_1000 bucket alongside its finer splits from ms100_200 to
        // ms700_1000.
        return new MapUtils.Builder<String, Object>()
                .put("url", url)
                .put("method", method)
                .put("invokeCount", v.getInvokeCount())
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
                .put("responseCloseCount",v.getResponseCloseCount())
                .build();
    }
}
