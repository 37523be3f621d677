/*
 * Aggregates producer stats per topic: record adds one send to that topic's MessageStat2, and
 * constructItemRow drains it into a row of topic, cluster name, bytes, count and summed delay.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;
import com.netease.sentry.javaagent.collector.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;

public class KafkaProducerAggregator extends MultiPrimaryKeyAggregator<MessageStat2> {

    @Override
    protected int primaryKeyLength() {
        return 1;
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, MessageStat2 value) {
        // harvest resets the live counters and returns a snapshot, or null when nothing was
        // recorded since the last harvest, so no row is built. Example: sends of 100 and 300 bytes
        // with delays 5 and 7 give bytes 400, count 2, delay 12, a sum and not an average.
        MessageStat2 stat = value.harvest();
        if (stat == null) {
            return null;
        }
        Map<String, Object> row = new HashMap<String, Object>(5);
        row.put("topic", primaryKey.get(0));
        // The "consumer" column carries the cluster name of this program, which consumed the records.
        row.put("consumer", SystemUtil.getClusterName());
        row.put("bytes", stat.bytes.get());
        row.put("count", stat.count.get());
        row.put("delay", stat.time.get());
        return row;
    }

    @Override
    protected Class<MessageStat2> getValueType() {
        return MessageStat2.class;
    }

    @Override
    public String getModelName() {
        return "producer";
    }

    public void record(String topic, long size, long delayMs) {
        MessageStat2 stat = getValue(new String[]{topic});
        stat.record(size, delayMs);
    }
}
