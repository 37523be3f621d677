/*
 * Keeps request statistics for each Elasticsearch URL and HTTP method pair. onStart marks the
 * beginning of a request and returns its stats. The caller keeps that object and later passes it
 * back to onException and onFinally.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.Map;

public class ElasticSearchUrlPathAggregator extends MultiPrimaryKeyAggregator<EsUrlStats> {
    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, EsUrlStats value) {
        Map<String, Object> map = value.harvestMap();
        // A null harvest means nothing to report for this pair; otherwise the two key parts are
        // added as url and method.
        if (map == null) return null;
        map.put("url", primaryKey.get(0));
        map.put("method", primaryKey.get(1));
        return map;
    }

    @Override
    public String getModelName() {
        return "urlPath";
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    public EsUrlStats onStart(String url, String method) {
        EsUrlStats value = getValue(url, method);
        // The returned stats are what the caller stores so it can close the same entry in
        // onFinally.
        value.onStart();
        return value;
    }

    public void onFinally(EsUrlStats esUrlStats, long startTime) {
        // Both closing calls accept null, so a context that never got URL stats passes through
        // safely.
        if (esUrlStats == null) return;
        esUrlStats.onFinally(startTime);
    }

    public void onException(EsUrlStats esUrlStats, Exception e) {
        if (esUrlStats == null) return;
        esUrlStats.onException(e);
    }
}
