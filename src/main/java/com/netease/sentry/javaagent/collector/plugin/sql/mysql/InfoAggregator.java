/*
 * Supplies one "info" row holding the driver version set when the connection class is transformed,
 * and an empty row until setDriverVersion gives a non-null value.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class InfoAggregator extends NonePrimaryKeyAggregator {

    private String driverVersion;

    @Override
    public String getModelName() {
        return "info";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        Map<String, Object> row = new HashMap<String, Object>();
        if(driverVersion!=null) row.put("driverVersion",driverVersion);
        return row;
    }

    public void setDriverVersion(String version) {
        this.driverVersion = version;
    }
}
