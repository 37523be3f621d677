/*
 * Keeps one DubboConsumerDetailStats per pair of method signature and target cluster, reported
 * under the model name "detail". onStart fetches the stats for a pair and marks the start of a
 * call. At harvest, each row is tagged with both parts of its key.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.consumer;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.Map;

public class ConsumerDetailAggregator extends MultiPrimaryKeyAggregator<DubboConsumerDetailStats> {
    @Override
    public String getModelName() {
        return "detail";
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey key, DubboConsumerDetailStats value) {
        Map<String, Object> sv = value.harvest();
        if (sv == null) {
            return null;
        }
        // Key positions follow the onStart argument order: 0 is the signature and 1 is the
        // cluster.
        sv.put("method", key.get(0));
        sv.put("targetCluster", key.get(1));
        return sv;
    }

    public DubboConsumerDetailStats onStart(String method, String clusterName) {
        DubboConsumerDetailStats stats = getValue(method, clusterName);
        // Each fetch counts as a call start, so onStart must be called once per invocation.
        stats.onStart();
        return stats;
    }

    @Override
    protected Class<DubboConsumerDetailStats> getValueType() {
        return DubboConsumerDetailStats.class;
    }
}
