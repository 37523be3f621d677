package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns each host's Destat counters into one row of the detail model and hands out the Destat for
 * a host. Each row drains the counters, so every report covers only what happened since the
 * previous one.
 */
public class KafkaAggregator extends SinglePrimaryKeyAggregator<Destat> {

    @Override
    public String getModelName() {
        return "detail";
    }

    @Override
    protected Map<String, Object> constructItemRow(String key, Destat value) {
        Map<String, Object> m = new HashMap<String, Object>(25);
        m.put("host", key);

        // Each getAndSet reads and zeroes a counter in one step, so increments arriving while the
        // row is built land in the next period instead of being lost.
        m.put("writeCount", value.writeCount.getAndSet(0));
        m.put("writeTotalTime", value.writeTotalTime.getAndSet(0l));
        long totalBytes = value.writeTotalBytes.getAndSet(0l);
        m.put("writeTotalBytes", totalBytes);
        // K and M use integer division: 3,000,000 bytes give 2929 and 2.
        m.put("writeTotalK", (totalBytes / 1024));
        m.put("writeTotalM", (totalBytes / 1024 / 1024));
        m.put("writeErrorCount", value.writeErrorCount.getAndSet(0));
        m.put("writeMaxTime", value.writeMaxTime.getAndSet(0));
        m.put("w_ms0_10", value.w_ms0_10.getAndSet(0));
        m.put("w_ms10_100", value.w_ms10_100.getAndSet(0));
        m.put("w_ms100_1000", value.w_ms100_1000.getAndSet(0));
        m.put("w_s1_10", value.w_s1_10.getAndSet(0));
        m.put("w_s10_n", value.w_s10_n.getAndSet(0));
        // Clearing the stored trace lets Destat keep the first error of the next period, since it
        // stores one only while the reference is null.
        m.put("writeErrorMessage", value.writeError.getAndSet(null));

        m.put("readCount", value.readCount.getAndSet(0));
        // Read times are divided by one million into doubles, the same scale onReadFinally applies
        // before bucketing; write times are reported as stored.
        m.put("readTotalTime", value.readTotalTime.getAndSet(0l) / 1000000d);
        totalBytes = value.readTotalBytes.getAndSet(0l);
        m.put("readTotalBytes", totalBytes);
        m.put("readTotalK", (totalBytes / 1024));
        m.put("readTotalM", (totalBytes / 1024 / 1024));
        m.put("readErrorCount", value.readErrorCount.getAndSet(0));
        m.put("readMaxTime", (value.readMaxTime.getAndSet(0l) / 1000000d));
        m.put("r_ms0_10", value.r_ms0_10.getAndSet(0));
        m.put("r_ms10_100", value.r_ms10_100.getAndSet(0));
        m.put("r_ms100_1000", value.r_ms100_1000.getAndSet(0));
        m.put("r_s1_10", value.r_s1_10.getAndSet(0));
        m.put("r_s10_n", value.r_s10_n.getAndSet(0));
        m.put("readErrorMessage", value.readError.getAndSet(null));

        return m;
    }

    @Override
    protected Class<Destat> getValueType() {
        return Destat.class;
    }
    /**
     * 获取hostId对应的统计对象，hostId为空时返回null
     */

    public Destat onStart(String hostId) {
        // Blank host ids yield null, so callers must check before recording.
        if (StringUtils.isBlank(hostId)) {
            return null;
        }
        return this.getValue(hostId);
    }

}
