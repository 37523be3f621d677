/*
 * Supplies the single "info" row holding the driver version. The row is filled on the first
 * request after a version is set, and later calls return the same map unchanged.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class OracleInfoAgg extends NonePrimaryKeyAggregator {
    private String driverVersion;
    Map<String,Object> row=new HashMap<String,Object>();
    @Override
    public String getModelName() {
        return "info";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        if(row.isEmpty()&&null!=driverVersion){
             row.put("driverVersion",driverVersion);
        }
        return row;
    }

    public void setDriverVersion(String version){
        // A null version is ignored, so an unknown version never overwrites a known one.
        if(null == version){
            return;
        }
        this.driverVersion=version;
    }

}
