/*
 * Connection ids index per-target stats arrays. An id without a slot, such as -1 or one past the
 * end, yields null stats instead of an error. The checks cover the Oracle helper and collector, a
 * fresh Oracle aggregator at its maximum, and a MySQL aggregator built over a one-entry
 * IntegerMap.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.api.ModelAggregator;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.MysqlConnectionAggregator;
import com.netease.sentry.javaagent.collector.util.IntegerMap;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Connection ids index fixed arrays of per-target stats: an id without a slot records nothing
 * and never fails the statement.
 */
public class ConnectionIdLimitTest {

    @Test
    public void idsWithoutASlotGetNoStats() {
        // A null URL maps to -1, and starting a connection with -1 gives null.
        assertEquals("url of the no-arg PhysicalConnection constructor", -1, OracleHelper.getConnectionId(null));
        assertNull(OracleCollector.onConnectionStart(-1));
        int id = OracleHelper.getConnectionId("jdbc:oracle:thin:@db:1521/XE");
        // The same URL always maps to the same id.
        assertEquals(id, OracleHelper.getConnectionId("jdbc:oracle:thin:@db:1521/XE"));
        assertNotNull(OracleCollector.onConnectionStart(id));
        // Finds the connection model and checks that its first row reports the URL as db.
        for (ModelAggregator agg : OracleCollector.collector.getModelAggregatorList()) {
            if (agg.getModelName().equals("connection")) {
                assertEquals("jdbc:oracle:thin:@db:1521/XE", agg.harvest().get(0).get("db"));
            }
        }

        // MAX_CONNECTION_TARGET_COUNT is one past the last slot, so it gets no stats.
        assertNull(new OracleConnectionAgg().onConnectionStart(OracleHelper.MAX_CONNECTION_TARGET_COUNT));
        // With an IntegerMap of 1, id 0 gets stats and id 1 does not.
        MysqlConnectionAggregator mysql = new MysqlConnectionAggregator(new IntegerMap(1));
        assertNotNull(mysql.onConnectionStart(0));
        assertNull(mysql.onConnectionStart(1));
    }
}
