package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

/**
 * Aggregates consumed messages by producer alone, building one consumer2 row per producer from a
 * harvested MessageStat2.
 */
public class KafkaConsumer2Aggregator extends SinglePrimaryKeyAggregator<MessageStat2> {


    @Override
    protected Map<String, Object> constructItemRow(String cluster, MessageStat2 stat) {

        // The row is built from what harvest returns, and a null result yields null instead of a
        // row.
        stat = stat.harvest();
        if (stat == null) {
            return null;
        }
        Map<String, Object> row = new HashMap<>(5);
        row.put("producer", cluster);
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
        return "consumer2";
    }

    /**
     * The producer value is the cluster header that FetcherTransformer passes to consumeRecord.
     */
    public void record(String producer, long size, long delayMs) {
        MessageStat2 stat = getValue(producer);
        stat.record(size, delayMs);
    }

}
