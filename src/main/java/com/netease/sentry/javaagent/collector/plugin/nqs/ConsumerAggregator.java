package com.netease.sentry.javaagent.collector.plugin.nqs;

import java.util.Map;

/**
 * Per-queue statistics of consumed messages: the producer's row, with the bytes read under
 * readBytes, readBytesK and readBytesM.
 */
public class ConsumerAggregator extends ProducerAggregator {

    @Override
    public String getModelName() {
        return "consumer";
    }

    @Override
    protected Map<String, Object> constructItemRow(String key, NqsStats value) {
        Map<String, Object> row = super.constructItemRow(key, value);
        for (String unit : new String[]{"", "K", "M"}) {
            row.put("readBytes" + unit, row.remove("writeBytes" + unit));
        }
        return row;
    }
}
