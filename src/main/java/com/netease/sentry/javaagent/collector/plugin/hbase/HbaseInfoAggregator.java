/*
 * Holds a single row of HBase client information, currently the client version, in a concurrent
 * map.
 */
package com.netease.sentry.javaagent.collector.plugin.hbase;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HbaseInfoAggregator extends NonePrimaryKeyAggregator{

    private Map<String, Object> r = new ConcurrentHashMap<String, Object>();
    @Override
    public String getModelName() {
        return "hbaseInfo";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        // With no version recorded, null is returned.
        if(r.isEmpty()){
            return null;
        }
        // Returns the live map itself, so a later version update changes this same object.
        return r;
    }

    public void setHbaseClientVersion(String hbaseClientVersion){
        r.put("clientVersion", hbaseClientVersion);
    }

}
