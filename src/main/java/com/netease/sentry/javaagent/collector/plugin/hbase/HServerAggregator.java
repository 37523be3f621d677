/*
 * Keeps one ServerStats per server host name and turns each into a report row of the host name
 * plus the entries from the stats' harvest.
 */
package com.netease.sentry.javaagent.collector.plugin.hbase;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class HServerAggregator extends SinglePrimaryKeyAggregator<ServerStats>{
    @Override
    public String getModelName() {
        return "hbaseServer";
    }

    @Override
    protected Map<String, Object> constructItemRow(String hostname, ServerStats value) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("hostname", hostname);
        // harvest's entries are added after hostname, so an entry with that key would overwrite
        // it.
        m.putAll(value.harvest());
        return m;
    }

    @Override
    protected Class<ServerStats> getValueType() {
        return ServerStats.class;
    }

    public ServerStats onStart(String serverHostName){
        // Blank host names get no stats object; callers must handle null.
        if(StringUtils.isBlank(serverHostName)){
            return null;
        }
        return getValue(serverHostName);
    }

}
