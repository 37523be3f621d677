/*
 * Records Elasticsearch requests that take longer than a configured threshold, keyed only by URL,
 * together with their request body. The success and exception entry points both measure elapsed
 * time from the caller's start time and then record on the URL's stats. At harvest each URL with
 * data becomes a row tagged with the URL.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;
import com.netease.sentry.javaagent.collector.config.ConfigManager;

import java.util.HashMap;
import java.util.Map;

public class ElasticSearchSlowQueryAggregator extends MultiPrimaryKeyAggregator<SlowEsQueryStats> {
    /**
     * The configured value is multiplied by 1,000,000 so it can be compared with System.nanoTime
     * differences; for example, 500 becomes 500,000,000 ns. This happens once, when the class is
     * initialised.
     */
    private static final long slowTime = ConfigManager.getEsSlowTime() * 1000000L;

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, SlowEsQueryStats value) {
        Map<String, Object> harvested = value.harvestMap();
        // A null or empty harvest means no slow request for this URL in the interval, so no row is
        // emitted.
        if (harvested == null || harvested.isEmpty()) return null;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("url", primaryKey.get(0));
        map.putAll(harvested);
        return map;
    }

    @Override
    public String getModelName() {
        return "slowQuery";
    }

    @Override
    protected int primaryKeyLength() {
        // Only the URL forms the key; host and method are accepted by the entry points but not
        // used for grouping.
        return 1;
    }


    public void addSlowQuerySuccess(String host, String url, String method, String requestBody, long start) {
        // A request without a captured body is not recorded, however slow it was.
        if (requestBody == null) {
            return;
        }
        long end = System.nanoTime();
        long diff = end - start;
        // Only durations strictly above the threshold count; a request taking exactly the
        // threshold is not recorded.
        if (slowTime < diff) {
            SlowEsQueryStats value = getValue(url);
            value.setRequestBody(requestBody);
            value.onFinally(start);
        }
    }

    public void addSlowQueryException(String host, String url, String method, String requestBody, long start, Exception e) {
        if (requestBody == null) {
            return;
        }
        long end = System.nanoTime();
        long diff = end - start;
        if (slowTime < diff) {
            SlowEsQueryStats value = getValue(url);
            value.setRequestBody(requestBody);
            // The exception is recorded before onFinally closes the record, as in the success path
            // apart from this extra step.
            value.onThrowable(e);
            value.onFinally(start);
        }
    }
}
