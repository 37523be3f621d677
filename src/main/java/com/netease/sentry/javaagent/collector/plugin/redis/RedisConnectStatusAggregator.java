/*
 * Aggregates connection status changes under a key made of the connection id and the status name,
 * so each status of a connection keeps the time of its latest change. onChange records a change.
 * constructItemRow turns a stored key back into a host through the connection id map, which is
 * shared with Helper.
 */
package com.netease.sentry.javaagent.collector.plugin.redis;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;
import com.netease.sentry.javaagent.collector.util.IntegerMap;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RedisConnectStatusAggregator extends MultiPrimaryKeyAggregator<RedisConnectStats> {
    private IntegerMap connectionIdMap;

    public RedisConnectStatusAggregator(IntegerMap connectionIdMap){
        this.connectionIdMap = connectionIdMap;
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, RedisConnectStats value) {
        if (primaryKey != null)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // The first key part is the decimal connection id written by onChange, and it is
            // parsed and looked up again. For example, key ("3","ACTIVE") gives the resource
            // registered under id 3.
            map.put("host", connectionIdMap.getResource(Integer.parseInt(primaryKey.get(0))));
            map.put("connStatus", value.getConnStatus().getMsg());
            map.put("statusChangePoint", value.getEventTime());
            return map;
        }

        return null;
    }

    @Override
    protected Class getValueType() {
        return RedisConnectStats.class;
    }

    @Override
    protected int primaryKeyLength() {
        // The key has two parts, the connection id and the status name, matching the PrimaryKey
        // that onChange builds.
        return 2;
    }

    @Override
    public String getModelName() {
        return "connectStats";
    }

    public void onChange(int connectId, RedisConnectStats.ConnStatus status){
        // Only -1, the initial value of sentry_connection_id, is filtered out here. A null status
        // is ignored rather than stored as UNKNOWN.
        if(status == null || connectId == -1){
            return;
        }
        getValue(new PrimaryKey(String.valueOf(connectId), status.name())).setConnStatus(status, new Date());
    }
}
