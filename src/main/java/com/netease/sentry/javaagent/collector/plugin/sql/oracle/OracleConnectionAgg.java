/*
 * Keeps one OracleConnectionStats per connection id in a fixed-size array indexed by that id,
 * creating entries lazily. On harvest it emits each non-null entry's counters tagged with the
 * connection string that OracleHelper returns for that index.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OracleConnectionAgg extends AbstractAggregator {
    /**
     * Slot i holds stats for connection id i; ids at or above MAX_CONNECTION_TARGET_COUNT get no
     * stats.
     */
    private OracleConnectionStats[] statsMap = new OracleConnectionStats[OracleHelper.MAX_CONNECTION_TARGET_COUNT];

    @Override
    public List<Map<String, Object>> harvest() {
        List<Map<String, Object>> list = new ArrayList<>();
        int size = statsMap.length;
        for (int i = 0; i < size; i++) {
            OracleConnectionStats st = statsMap[i];
            if (st != null) {
                // Entries are never removed, so a slot once created is reported on every harvest,
                // with zeroed counters when it was idle.
                String connectionString = OracleHelper.getResource(i);
                Map<String, Object> map = st.harvest();
                map.put("db", connectionString);
                list.add(map);
            }
        }
        return list;
    }

    @Override
    public String getModelName() {
        return "connection";
    }

    /**
     * Reads without a lock first; only a missing entry goes to the synchronized obtain, which
     * rechecks the slot so two threads racing on the same id share one object.
     */
    private OracleConnectionStats getConnectionStats(int connectionId) {
        if (connectionId >= statsMap.length) {
            return null;
        }
        OracleConnectionStats st = statsMap[connectionId];
        if (st != null) {
            return st;
        }
        return obtain(connectionId);

    }

    private synchronized OracleConnectionStats obtain(int connectionId) {
        if (connectionId >= OracleHelper.MAX_CONNECTION_TARGET_COUNT) {
            return null;
        }
        OracleConnectionStats st = statsMap[connectionId];
        if (null == st) {
            st = new OracleConnectionStats();
            statsMap[connectionId] = st;
        }
        return st;
    }

    public OracleConnectionStats onConnectionStart(int connectionId) {
        if (!isEnable) {
            return null;
        }
        return getConnectionStats(connectionId);
    }

}
