/*
 * Aggregates TopicStat per topic name and turns each entry into a row of the "topic" model with
 * raw, KiB and MiB write and read totals. Building a row drains that topic's counters.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class TopicAggregator extends SinglePrimaryKeyAggregator<TopicStat> {

    @Override
    public String getModelName() {
        return "topic";
    }

    @Override
    protected Map<String, Object> constructItemRow(String key, TopicStat value) {
        Map<String, Object> r = new HashMap<>(7);
        r.put("topic", key);
        // getAndSet(0) reads and resets in one step, so each row covers the bytes since the
        // previous row; for example 3,145,728 gives 3072 K and 3 M, with integer division
        // truncating.
        long totalWriteSize = value.writeBytes.getAndSet(0);
        r.put("writeBytes", totalWriteSize);
        r.put("writeBytesK", totalWriteSize / 1024);
        r.put("writeBytesM", totalWriteSize / 1024 / 1024);
        long totalReadSize = value.readBytes.getAndSet(0);
        r.put("readBytes", totalReadSize);
        r.put("readBytesK", totalReadSize / 1024);
        r.put("readBytesM", totalReadSize / 1024 / 1024);
        return r;
    }

    @Override
    protected Class<TopicStat> getValueType() {
        return TopicStat.class;
    }

    public TopicStat onStart(String topic) {
        return getValue(topic);
    }

}
