/*
 * Keeps call counts, time used and exceptions for each Elasticsearch host, keyed by hostname. At
 * harvest each host's stats are merged into a row that starts with its hostname.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ElasticSearchServerAggregator extends SinglePrimaryKeyAggregator<EsServerStats> {
    @Override
    protected Map<String, Object> constructItemRow(String hostname, EsServerStats value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("hostname", hostname);
        // putAll runs after the hostname is set, so a "hostname" entry in the harvested map would
        // replace it.
        map.putAll(value.harvest());
        return map;
    }

    @Override
    public String getModelName() {
        return "elasticSearchServer";
    }


    public void onEndFinally(String hostname, long start, long end) {
        // Calls with a blank hostname are ignored, so they create no entry. The duration is end
        // minus start in whatever unit the caller uses; ElasticSearchV6Collector passes
        // System.nanoTime values.
        if (StringUtils.isBlank(hostname)) return;
        EsServerStats value = getValue(hostname);
        value.invokeTimeUsed(end - start);
        value.invokeCountIncrement();
    }

    /**
     * Same blank-hostname guard as onEndFinally; the exception is recorded only on that host's
     * stats.
     */
    public void onException(String hostname, Exception e) {
        if (StringUtils.isBlank(hostname)) return;
        EsServerStats value = getValue(hostname);
        value.onException(e);
    }
}
