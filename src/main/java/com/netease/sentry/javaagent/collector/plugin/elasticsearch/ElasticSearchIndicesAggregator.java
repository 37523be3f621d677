/*
 * Collects read and write statistics for each Elasticsearch index. onStart gives callers the
 * IndexStats for an index, and they record bytes, counts, times and errors on it. At harvest,
 * constructItemRow reads every counter for one index and resets it in the same step, so each row
 * covers only the time since the last harvest. afterHarvest then adds up every index row into a
 * single "total" row.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ElasticSearchIndicesAggregator extends SinglePrimaryKeyAggregator<IndexStats> {

    @Override
    public String getModelName() {
        return "indices";
    }

    /**
     * 输出该index的读写字节数、次数、耗时、错误数及耗时分布,并将计数清零
     *
     * @param key   index名字
     * @param value 数据
     */
    @Override
    protected Map<String, Object> constructItemRow(String key, IndexStats value) {
        // The capacity of 27 sizes the map for the fields put below.
        Map<String, Object> r = new HashMap<String, Object>(27);
        r.put("tableName", key);

        // getAndSet(0) reads and clears a counter in one atomic step, so an increment made during
        // the harvest goes into either this row or the next one and is never lost.
        long bytes = value.getWriteTotalBytes().getAndSet(0);
        r.put("writeByes", bytes);
        // Integer division truncates. For example, 3,000,000 bytes gives writeBytesK 2929 and
        // writeBytesM 2.
        r.put("writeBytesK", bytes / 1024);
        r.put("writeBytesM", bytes / 1024 / 1024);
        r.put("writeCount", value.getWriteCount().getAndSet(0));
        // Dividing by 1E06 turns the stored nanoseconds into milliseconds as a double. For
        // example, 2,500,000 becomes 2.5. The nanosecond times come from System.nanoTime
        // differences recorded by ElasticSearchV6Collector.
        r.put("writeCountTime", value.getWriteTotalTime().getAndSet(0) / 1E06);
        r.put("writeMaxTime", value.getWriteMaxTime().getAndSet(0) / 1E06);
        r.put("writeErrorCount", value.getWriteErrorCount().getAndSet(0));
        r.put("writeErrorMessage", EsHelper.checkMessage(value.getWriteError().getAndSet(null)));
        r.put("writeMs0_10", value.w_ms0_10.getAndSet(0));
        r.put("writeMs10_100", value.w_ms10_100.getAndSet(0));
        r.put("writeMs100_1000", value.w_ms100_1000.getAndSet(0));
        r.put("writes1_10", value.w_s1_10.getAndSet(0));
        r.put("writes10_n", value.w_s10_n.getAndSet(0));


        // The read side mirrors the write side, resetting each read counter as it is read.
        bytes = value.getReadTotalBytes().getAndSet(0);
        r.put("readByes", bytes);
        r.put("readBytesK", bytes / 1024);
        r.put("readBytesM", bytes / 1024 / 1024);
        r.put("readCount", value.getReadCount().getAndSet(0));
        r.put("readCountTime", value.getReadTotalTime().getAndSet(0) / 1E06);
        r.put("readMaxTime", value.getReadMaxTime().getAndSet(0) / 1E06);
        r.put("readErrorCount", value.getReadErrorCount().getAndSet(0));
        r.put("readErrorMessage", EsHelper.checkMessage(value.getReadError().getAndSet(null)));
        r.put("readMs0_10", value.r_ms0_10.getAndSet(0));
        r.put("readMs10_100", value.r_ms10_100.getAndSet(0));
        r.put("readMs100_1000", value.r_ms100_1000.getAndSet(0));
        r.put("reads1_10", value.r_s1_10.getAndSet(0));
        r.put("reads10_n", value.r_s10_n.getAndSet(0));
        return r;
    }

    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
        // A null or empty batch gives null rather than an empty total.
        if (null == collected || collected.isEmpty()) return null;
        long writeBytesK = 0;
        long writeCount = 0;
        double writeCountTime = 0;
        long writeRow = 0;
        long writeErrorCount = 0;
        long readBytesK = 0;
        long readCount = 0;
        double readCountTime = 0;
        long readRow = 0;
        long readErrorCount = 0;
        for (Map<String, Object> m : collected) {
            // The casts must match the boxed types constructItemRow stores: Long for byte sizes,
            // Double for times and Integer for counts. A row with a missing or differently typed
            // field throws here.
            writeBytesK += ((Long) m.get("writeBytesK"));
            writeCount += (Integer) m.get("writeCount");
            writeCountTime += (Double) m.get("writeCountTime");
            writeErrorCount += (Integer) m.get("writeErrorCount");
            readBytesK += (Long) m.get("readBytesK");
            readCount += (Integer) m.get("readCount");
            readCountTime += (Double) m.get("readCountTime");
            readErrorCount += (Integer) m.get("readErrorCount");
        }
        // The result is a single row under "total" that sums kilobytes, counts, times and errors
        // across every index in the batch.
        Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>(1);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("writeBytesK", writeBytesK);
        row.put("writeCount", writeCount);
        row.put("writeCountTime", writeCountTime);
        row.put("writeErrorCount", writeErrorCount);
        row.put("readBytesK", readBytesK);
        row.put("readCount", readCount);
        row.put("readCountTime", readCountTime);
        row.put("readErrorCount", readErrorCount);
        list.add(row);
        result.put("total", list);
        return result;
    }

    public IndexStats onStart(String index) {
        // A blank index name gives null and no stats entry, so callers must check for null;
        // ElasticSearchV6Collector does so before using the result.
        if (StringUtils.isBlank(index)) return null;
        return getValue(index);
    }
}
