/*
 * Checks two rules of the NKV client collector's per-thread server address. A failing single call
 * must not reuse the server that an earlier batch call left on the thread. The address must be
 * keyed by IP alone. The class setup runs ConfigManager.init once, so the collector has settings
 * before any call. The first test runs a full batch call and then a failing single call on one
 * thread. It then checks that the detail rows and the total row count both calls correctly.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class NkvClientCollectorTest {

    @BeforeClass
    public static void config() {
        // An empty Properties supplies no settings, so nkvDistinguishPort keeps its default for
        // both tests.
        ConfigManager.init(new File("target/nkv-unit").getAbsolutePath(), new Properties(), "unit", "unit-1");
    }

    /**
     * A batch call leaves the last server it chose on the thread; a following call that fails
     * before choosing a server must not be charged to that server.
     */
    @Test
    public void aCallFailingBeforeAnyServerIsNotChargedToTheLastBatchServer() {
        int batch = Helper.NKV_BATCH_ACTION_MAP.registerResource("batchGet");
        int single = Helper.NKV_SINGLE_ACTION_MAP.registerResource("get");
        NkvStats batchStats = NkvClientCollector.onBatchStart(batch);
        NkvAddressThreadLocal.setAddress(new InetSocketAddress("127.0.0.1", 5101));
        NkvClientCollector.onBatchFinally(1000, batchStats, true, null);

        // No setAddress runs between here and onFinally, so any address this call saw could only
        // come from the batch call.
        NkvStatsMap stats = NkvClientCollector.onStart(single);
        NkvClientCollector.onThrowable(new IllegalArgumentException("empty key"), stats);
        NkvClientCollector.onFinally(1000, stats, false, null);

        for (Map<String, Object> row : NkvClientCollector.nkvDetailAggregator.harvest()) {
            assertNotEquals(row.toString(), "get", row.get("action"));
        }
        Map<String, Object> total = NkvClientCollector.totalAggregator.constructItemRow();
        // The totals still count the failed call: the batch call plus the single call give 2
        // invocations, and 1 of them is an error.
        assertEquals(2, total.get("invokeCount"));
        assertEquals(1, total.get("errorCount"));
    }

    /**
     * Without nkvDistinguishPort a server is its IP address, without name or port.
     */
    @Test
    public void serversAreKeyedByTheirIpAddress() throws Exception {
        // The address carries the host name "nkv-1" and raw bytes, so the check shows that the key
        // is the dotted IP, with both the name and port 5101 dropped.
        NkvAddressThreadLocal.setAddress(new InetSocketAddress(InetAddress.getByAddress("nkv-1", new byte[] {10, 0, 0, 1}), 5101));
        try {
            assertEquals("10.0.0.1", NkvAddressThreadLocal.getAddress());
        } finally {
            // Clearing in finally keeps this address from staying on the thread for a later test.
            NkvAddressThreadLocal.clearAddress();
        }
    }
}
