/*
 * Reports one row with the low-level and high-level Elasticsearch client versions. Each value is
 * whatever its setter last stored and stays null until that setter is called.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class ElasticSearchVersionAggregator extends NonePrimaryKeyAggregator {
    private String lowClientVersion;
    private String highClientVersion;

    public void setHighClientVersion(String highClientVersion) {
        this.highClientVersion = highClientVersion;
    }

    public void setLowClientVersion(String lowClientVersion) {
        this.lowClientVersion = lowClientVersion;
    }

    @Override
    public String getModelName() {
        return "elasticSearchInfo";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        Map<String, Object> map = new HashMap<String, Object>();
        // Unset versions go into the row as null values rather than being left out.
        map.put("lowClientVersion", lowClientVersion);
        map.put("highClientVersion", highClientVersion);
        return map;
    }
}
