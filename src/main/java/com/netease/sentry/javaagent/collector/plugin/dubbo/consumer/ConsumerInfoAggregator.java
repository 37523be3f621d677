/*
 * Holds a single keyless report row with the Dubbo version and registry type for the consumer
 * side. Both values start as "unknown". ConsumerCollector passes on calls from the transformers,
 * and the last setter called wins.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.consumer;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.plugin.dubbo.Const;

import java.util.HashMap;
import java.util.Map;

public class ConsumerInfoAggregator extends NonePrimaryKeyAggregator {
    private String version = "unknown";
    private String registerType = "unknown";

    @Override
    public String getModelName() {
        return "info";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        Map<String, Object> row = new HashMap<String, Object>(2);
        row.put("version", version);
        row.put("registerType", registerType);
        return row;
    }

    // package-private
    void setDubboVersion(String version) {
        // Stored as given, so a null argument replaces the "unknown" default.
        this.version = version;
    }

    // package-private
    void setRegisterTypeDubbo() {
        // Each setter overwrites any earlier type, so the last registry class transformed decides
        // the value.
        this.registerType = Const.REGISTER_TYPE_DUBBO;
    }

    // package-private
    void setRegisterTypeZookeeper() {
        this.registerType = Const.REGISTER_TYPE_ZOOKEEPER;
    }

    // package-private
    void setRegisterTypeMuticast() {
        this.registerType = Const.REGISTER_TYPE_MULTICAST;
    }

    // package-private
    void setRegisterTypeRedis() {
        this.registerType = Const.REGISTER_TYPE_REDIS;
    }

}
