/*
 * Tests the Kafka collector by calling its static hooks directly, and checks ByteUtil, which
 * encodes the header values. The byte and consumer tests harvest first to drop counts from earlier
 * tests, then check the rows they produce. The producer test goes through HarvestTask: it sets a
 * monitor item in ConfigData, reads the reports DataQueueService queued, and at the end clears the
 * queue and removes the items.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.harvest.ConfigData;
import com.netease.sentry.javaagent.collector.harvest.DataQueueService;
import com.netease.sentry.javaagent.collector.harvest.HarvestTask;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigResponse;
import com.netease.sentry.javaagent.collector.message.AppMonitorDataReportRequest;
import com.netease.sentry.javaagent.collector.message.MonitorItemApp;
import com.netease.sentry.javaagent.collector.util.ByteUtil;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class KafkaCollectorTest {

    /**
     * The row whose fields have the values given as name, value pairs.
     */
    static Map<String, Object> find(List<Map<String, Object>> rows, Object... fieldValues) {
        // A null row list is treated as empty, so a missing model fails with the AssertionError
        // below rather than a NullPointerException.
        for (Map<String, Object> row : rows == null ? Collections.<Map<String, Object>>emptyList() : rows) {
            boolean all = true;
            // Field names and values come in pairs, so the array length must be even. Values are
            // compared with equals, so 1L does not match an Integer 1.
            for (int i = 0; i < fieldValues.length; i += 2) {
                all &= fieldValues[i + 1].equals(row.get((String) fieldValues[i]));
            }
            if (all) {
                return row;
            }
        }
        throw new AssertionError("no row with " + Arrays.toString(fieldValues) + " in " + rows);
    }

    @Test
    public void headerValuesSurviveByteUtil() {
        // what the producer hook writes and the consumer hook reads: ints and longs big-endian
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ByteUtil.getBytes(0x01020304));
        // The last byte, 0x88, has its high bit set and checks that it comes out as a negative
        // byte rather than being widened.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, (byte) 0x88}, ByteUtil.getBytes(0x0102030405060788L));
        // The round trips include the extremes and -1, where every byte is 0xFF.
        for (int v : new int[]{0, -1, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            assertEquals(v, ByteUtil.getInt(ByteUtil.getBytes(v)));
        }
        for (long v : new long[]{0, -1, Long.MAX_VALUE, System.currentTimeMillis()}) {
            assertEquals(v, ByteUtil.getLong(ByteUtil.getBytes(v)));
        }
        assertEquals("app-1", ByteUtil.getString("app-1".getBytes()));
        assertNull("a missing header decodes to null", ByteUtil.getString(null));
    }

    @Test
    public void bytesAreCountedPerPartitionAndTopic() {
        KafkaCollector.kafkaCollector.harvest();
        // Partition 3 given as an int and as "3" both end up in row "bt_3". 1048576 + 1536 =
        // 1050112 bytes, which is 1025 whole KB and 1 whole MB.
        KafkaCollector.onPartition("bt", 3).writeMessageSize(1024L * 1024);
        KafkaCollector.onPartition("bt", "3").writeMessageSize(1536);
        KafkaCollector.onPartition("bt", 4).readMessageSize(100);
        KafkaCollector.onTopic("bt").writeMessageSize(1024L * 1024 + 1536);

        Map<String, List<Map<String, Object>>> h = KafkaCollector.kafkaCollector.harvest();
        find(h.get("partition"), "partition", "bt_3", "writeBytes", 1050112L, "writeBytesK", 1025L, "writeBytesM", 1L, "readBytes", 0L);
        // A partition that was only read from still shows writeBytes 0, and a written one shows
        // readBytes 0.
        find(h.get("partition"), "partition", "bt_4", "readBytes", 100L, "writeBytes", 0L);
        find(h.get("topic"), "topic", "bt", "writeBytes", 1050112L);
        // a harvest resets the counts
        find(KafkaCollector.kafkaCollector.harvest().get("partition"), "partition", "bt_3", "writeBytes", 0L);
    }

    @Test
    public void consumedRecordsCountOnlyWithTheProducerHeaders() {
        KafkaCollector.kafkaCollector.harvest();
        long sent = System.currentTimeMillis() - 50;
        KafkaCollector.consumeRecord("ct", null, 10, sent);
        KafkaCollector.consumeRecord("ct", "cluster-b", 10, 0);
        KafkaCollector.consumeRecord("ct", "cluster-a", 10, sent);
        KafkaCollector.consumeRecord("ct", "cluster-a", 30, sent);
        KafkaCollector.consumeRecord("ct2", "cluster-a", 5, sent);

        Map<String, List<Map<String, Object>>> h = KafkaCollector.kafkaCollector.harvest();
        assertEquals(2, h.get("consumer").size());
        // Each record was sent at least 50 ms before it was consumed, and the row for two records
        // is checked to have a delay of at least 100.
        assertTrue((Long) find(h.get("consumer"), "topic", "ct", "producer", "cluster-a", "count", 2L, "bytes", 40L).get("delay") >= 100);
        find(h.get("consumer"), "topic", "ct2", "producer", "cluster-a", "count", 1L, "bytes", 5L);
        assertEquals(1, h.get("consumer2").size());
        find(h.get("consumer2"), "producer", "cluster-a", "count", 3L, "bytes", 45L);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theProducerSideIsReportedUnderEachProducer() throws Exception {
        // The arguments after the instance are cluster id, host id, monitor item id, bytes and
        // sent time, as the report checks below show. A null app, an item id of 0 or a sent time
        // of 0 drop the record, so only app-p and app-q are kept.
        long sent = System.currentTimeMillis() - 50;
        KafkaCollector.produceRecord("pt", "app-p", "inst-p", 7, 8, 90, 100, sent);
        KafkaCollector.produceRecord("pt", "app-p", "inst-p", 7, 8, 90, 100, sent);
        KafkaCollector.produceRecord("pt", "app-q", "inst-q", 9, 10, 91, 5, sent);
        KafkaCollector.produceRecord("pt", "app-r", "inst-r", 9, 10, 0, 5, sent);
        KafkaCollector.produceRecord("pt", null, "inst-r", 9, 10, 92, 5, sent);
        KafkaCollector.produceRecord("pt", "app-r", "inst-r", 9, 10, 92, 5, 0);
        assertEquals("records missing a header are skipped", 2, KafkaCollector.kafkaCollector.getOppoAggMap().size());

        // A single kafkaBase item with collector id 5 is what makes HarvestTask run this
        // collector. itemChanged must be true for ConfigData to take up the list.
        MonitorItemApp item = new MonitorItemApp();
        item.setMonitorItemId(50);
        item.setCollectorId(5);
        item.setCollectorName("kafkaBase");
        item.setInterval(3600);
        AppMasterConfigResponse response = new AppMasterConfigResponse();
        response.setItemChanged(true);
        response.setMonitorItems(Arrays.asList(item));
        ConfigData.setStatus(response);
        // The queue is private, so it is read by reflection and cleared to drop reports left by
        // earlier runs.
        Field f = DataQueueService.class.getDeclaredField("queue");
        f.setAccessible(true);
        BlockingQueue<AppMonitorDataReportRequest> queue = (BlockingQueue<AppMonitorDataReportRequest>) f.get(DataQueueService.getInstance());
        try {
            queue.clear();
            HarvestTask.harvest(Arrays.asList("kafkaBase"));
            List<AppMonitorDataReportRequest> reports = new ArrayList<AppMonitorDataReportRequest>(queue);
            assertEquals("the program's own report and one per producer", 3, reports.size());
            // The first two reports are taken to be the producer ones. Each carries one data item
            // for kafkaBase/5, with the producer's app, instance, host, cluster and item id in
            // place of the program's own.
            for (AppMonitorDataReportRequest r : reports.subList(0, 2)) {
                AppMonitorDataReportRequest.CollectorDataItem data = r.getCollectorDataList().get(0);
                assertEquals(1, r.getCollectorDataList().size());
                assertEquals("kafkaBase/5", data.getCollectorName() + "/" + data.getCollectorId());
                List<Map<String, Object>> rows = data.getData().get("producer");
                if ("app-p".equals(r.getAppName())) {
                    assertEquals("inst-p/8/7/90", r.getInstance() + "/" + r.getHostId() + "/" + r.getClusterId() + "/" + data.getMonitorItemId());
                    // app-p sent two records of 100 bytes each, so its row has count 2 and bytes
                    // 200.
                    find(rows, "topic", "pt", "count", 2L, "bytes", 200L);
                } else {
                    assertEquals("app-q/inst-q/10/9/91", r.getAppName() + "/" + r.getInstance() + "/" + r.getHostId() + "/" + r.getClusterId()
                            + "/" + data.getMonitorItemId());
                    find(rows, "topic", "pt", "count", 1L, "bytes", 5L);
                }
            }
            queue.clear();
            HarvestTask.harvest(Arrays.asList("kafkaBase"));
            // After the first harvest the producers have no new records, so only the program's own
            // report is queued.
            assertEquals("idle producers get no report", 1, queue.size());
        } finally {
            queue.clear();
            // Removing the items keeps this configuration from carrying over into other tests.
            response.setMonitorItems(null);
            ConfigData.setStatus(response);
        }
    }
}
