/*
 * Reports a single "version" row holding the Kafka client version that was set last.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class KafkaVersionAggregator extends NonePrimaryKeyAggregator {

    /**
     * Static, so every instance shares one map; constructItemRow returns this same map object
     * directly.
     */
    private static Map<String, Object> v = new HashMap<String, Object>(1);

    @Override
    public String getModelName() {
        return "version";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        return v;
    }

    public void setClientVersion(String clientVersion) {
        v.put("version", clientVersion);
    }
}
