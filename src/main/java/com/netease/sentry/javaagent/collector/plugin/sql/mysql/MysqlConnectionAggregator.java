/*
 * Keeps one ConnectionStats per connection-target id in a fixed array sized by the IntegerMap's
 * max, and creates each entry lazily on first use. harvest walks every slot, drains the entries
 * that exist and tags each row with the target string registered under that index. afterHarvest
 * folds those rows into a single "total" row.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;
import com.netease.sentry.javaagent.collector.util.IntegerMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MysqlConnectionAggregator extends AbstractAggregator {

    /**
     * Indexed by the id from the IntegerMap; slots are never cleared, so once a target has stats
     * it yields a row every harvest, even when all its counters are zero.
     */
    private final ConnectionStats[] statsMap;
    private final IntegerMap connectionMap;

    public MysqlConnectionAggregator(IntegerMap connectionMap) {
        this.connectionMap = connectionMap;
        // A null map gives a zero-length array, so every id then resolves to null.
        statsMap = new ConnectionStats[connectionMap == null ? 0 : connectionMap.max()];
    }

    @Override
    public String getModelName() {
        return "connection";
    }
    public void onConnectionCreated(int connectionId){
        ConnectionStats st = getConnectionStats(connectionId);
        if(st!=null){
            st.onConnectionCreated();
        }
    }
    public void onConnectionDestoyed(int connectionId){
        ConnectionStats st = getConnectionStats(connectionId);
        if(st!=null){
            st.onConnectionDestroyed();
        }
    }

    private ConnectionStats getConnectionStats(int connectionId){
        // Ids outside [0, length) are ignored; with a capacity of 100, id 100 returns null.
        if(connectionId>=statsMap.length || connectionId<0) return null;
        // Unsynchronized fast path; only a miss goes to obtain, which checks again under the lock
        // so two racing threads end up sharing one instance.
        ConnectionStats st = statsMap[connectionId];
        if(st!=null){
            return st;
        }
        return obtain(connectionId);
    }

    private synchronized ConnectionStats obtain(int connectionId) {
        ConnectionStats st = statsMap[connectionId];
        if(st == null){
            st=new ConnectionStats();
            statsMap[connectionId]= st;
        }
        return st;
    }

    public ConnectionStats onConnectionStart(int connectionId) {
        // Only this per-statement path depends on isEnable; created and destroyed counts are
        // recorded either way.
        if(!isEnable) return null;
        return getConnectionStats(connectionId);
    }

    @Override
    public List<Map<String, Object>> harvest() {
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        int size = statsMap.length;
        for(int i=0;i<size;i++){
            ConnectionStats st =statsMap[i];
            if( st !=null){
                // The string registered for this index, as built by Helper.getDbName.
                String connectionString = connectionMap.getResource(i);
                Map<String, Object> map = st.harvest();
                map.put("db", connectionString);
                list.add(map);
            }
        }
        return list;
    }

    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
        // With no rows there is no total, and null is returned.
        if (collected == null || collected.isEmpty())
            return null;
        //statistic
        int invokeCount = 0;
        int totalTime = 0;
        int updatedRowCount = 0;
        int readRowCount = 0;
        int parseFailedCount = 0;
        int errorCount = 0;
        Integer v;
        for (Map<String, Object> row : collected) {
            // The casts rely on ConnectionStats.harvest storing Integer values; totalTime is
            // already truncated per row, so two rows of 1.6 ms each sum to 2, not 3.
            v = (Integer) row.get("invokeCount");
            if (v != null) {
                invokeCount += v;
            }
            v = (Integer) row.get("totalTime");
            if (v != null) {
                totalTime += v;
            }
            v = (Integer) row.get("updatedRowCount");
            if (v != null) {
                updatedRowCount += v;
            }
            v = (Integer) row.get("readRowCount");
            if (v != null) {
                readRowCount += v;
            }
            v = (Integer) row.get("errorCount");
            if (v != null) {
                // Both totals are taken from each row's errorCount.
                parseFailedCount += v;
                errorCount += v;
            }
        }
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("invokeCount", invokeCount);
        row.put("totalTime", totalTime);
        row.put("updatedRowCount", updatedRowCount);
        row.put("readRowCount", readRowCount);
        row.put("parseFailedCount", parseFailedCount);
        row.put("errorCount", errorCount);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(row);
        Map<String, List<Map<String, Object>>> map = new HashMap<String, List<Map<String, Object>>>();
        // The aggregate goes under the key "total" as a one-row list.
        map.put("total", rows);
        return map;
    }
}
