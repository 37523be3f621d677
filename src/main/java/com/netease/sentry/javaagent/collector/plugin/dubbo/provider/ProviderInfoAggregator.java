/*
 * Reports one row holding the Dubbo version and the registry type in use. Both values start as
 * "unknown" and change only through the package-private setters. Each setter overwrites the last,
 * so the row shows the most recent value set.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.provider;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.plugin.dubbo.Const;

import java.util.HashMap;
import java.util.Map;

public class ProviderInfoAggregator extends NonePrimaryKeyAggregator {
    private String version = "unknown";
    private String registerType = "unknown";

    @Override
    public String getModelName() {
        return "info";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        // The initial capacity of 2 fits the two fields put below.
        Map<String, Object> row = new HashMap<String, Object>(2);
        row.put("version", version);
        row.put("registerType", registerType);
        return row;
    }

    void setDubboVersion(String version) {
        this.version = version;
    }

    void setRegisterTypeDubbo() {
        this.registerType = Const.REGISTER_TYPE_DUBBO;
    }

    void setRegisterTypeZookeeper() {
        this.registerType = Const.REGISTER_TYPE_ZOOKEEPER;
    }

    void setRegisterTypeMuticast() {
        this.registerType = Const.REGISTER_TYPE_MULTICAST;
    }

    void setRegisterTypeRedis() {
        this.registerType = Const.REGISTER_TYPE_REDIS;
    }
}
