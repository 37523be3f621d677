/*
 * Builds one row per partition name from its PartitionStat, draining the read and write byte
 * totals and also reporting each in whole kilobytes and megabytes.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class PartitionAggregator extends SinglePrimaryKeyAggregator<PartitionStat> {

    @Override
    public String getModelName() {
        return "partition";
    }

    @Override
    protected Map<String, Object> constructItemRow(String key, PartitionStat value) {
        Map<String, Object> r = new HashMap<String, Object>(7);
        r.put("partition", key);

        // getAndSet(0) makes each row cover only the bytes since the previous row. Integer
        // division truncates: 3,000,000 bytes gives 2929 K and 2 M.
        long totalSize = value.writeBytes.getAndSet(0);
        r.put("writeBytes", totalSize);
        r.put("writeBytesK", totalSize / 1024);
        r.put("writeBytesM", totalSize / (1024 * 1024));

        long totalReadSize = value.readBytes.getAndSet(0);
        r.put("readBytes", totalReadSize);
        r.put("readBytesK", totalReadSize / 1024);
        r.put("readBytesM", totalReadSize / (1024 * 1024));

        return r;
    }

    @Override
    protected Class<PartitionStat> getValueType() {
        return PartitionStat.class;
    }

    public PartitionStat onStart(String name) {
        return getValue(name);
    }

}
