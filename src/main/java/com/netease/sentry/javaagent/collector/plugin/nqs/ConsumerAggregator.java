package com.netease.sentry.javaagent.collector.plugin.nqs;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-queue statistics of consumed messages; the counterpart of ProducerAggregator.
 */
public class ConsumerAggregator extends SinglePrimaryKeyAggregator<NqsStats> {

    @Override
    public String getModelName() {
        return "consumer";
    }

    @Override
    protected Class<NqsStats> getValueType() {
        return NqsStats.class;
    }

    @Override
    protected Map<String, Object> constructItemRow(String key, NqsStats value) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("queueName", key);
        row.put("invokeCount", value.getInvokeCount().getAndSet(0));
        // Nanoseconds are truncated to milliseconds.
        row.put("totalTime", value.getInvokeTotalTime().getAndSet(0) / 1000000);
        row.put("invokeMaxTime", value.getInvokeMaxTime().getAndSet(0) / (1000000));
        row.put("maxLen", value.getMaxLen().getAndSet(0));

        long totalBytes = value.getTotalBytes().getAndSet(0);
        row.put("readBytes", totalBytes);
        row.put("readBytesK", totalBytes / 1024);
        row.put("readBytesM", totalBytes / 1024 / 1024);

        row.put("errorCount", value.getErrorCount().getAndSet(0));
        row.put("lastError", value.getLastError().getAndSet(null));

        row.put("ms0_10", value.getMs0_10().getAndSet(0));
        row.put("ms10_100", value.getMs10_100().getAndSet(0));
        row.put("ms100_1000", value.getMs100_1000().getAndSet(0));
        row.put("s1_10", value.getS1_10().getAndSet(0));
        row.put("s10_n", value.getS10_n().getAndSet(0));
        return row;
    }

    public NqsStats onStart(String queueName) {
        return getValue(queueName);
    }
}
