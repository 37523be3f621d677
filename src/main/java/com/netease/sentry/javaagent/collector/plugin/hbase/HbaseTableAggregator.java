/*
 * Keeps one TableStats per table name and drains it into a report row at each harvest.
 * afterHarvest then sums selected fields across all table rows into one row filed under "total".
 */
package com.netease.sentry.javaagent.collector.plugin.hbase;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HbaseTableAggregator extends SinglePrimaryKeyAggregator<TableStats> {
    @Override
    public String getModelName() {
        return "hbaseTable";
    }

    @Override
    protected Class<TableStats> getValueType() {
        return TableStats.class;
    }

    public TableStats onStart(String tableName) {
        // Blank table names get no stats, so the scanner hook receives null.
        if (StringUtils.isBlank(tableName)) {
            return null;
        }
        return getValue(tableName);
    }

    @Override
    protected Map<String, Object> constructItemRow(String key, TableStats value) {
        // 27 is the initial capacity; the row holds 31 entries in total.
        Map<String, Object> r = new HashMap<String, Object>(27);
        r.put("tableName", key);

        long bytes;

        // getAndSet(0) reads and resets each counter in one step, so every row reports only what
        // accrued since the previous harvest.
        bytes = value.getWriteTotalBytes().getAndSet(0);
        r.put("writeByes", bytes);
        r.put("writeBytesK", bytes / 1024);
        // Integer division truncates: 3,145,728 bytes gives 3072 K and 3 M, while 1500 bytes gives
        // 1 K and 0 M.
        r.put("writeBytesM", bytes / 1024 / 1024);
        r.put("writeCount", value.getWriteCount().getAndSet(0));
        // Time totals are divided by 1e6 as doubles; with nanosecond inputs such as the scanner
        // hook's, 2,500,000 becomes 2.5 milliseconds.
        r.put("writeCountTime", value.getWriteTotalTime().getAndSet(0) / 1e6);
        r.put("writeMaxTime", value.getWriteMaxTime().getAndSet(0) / 1e6);
        r.put("writeErrorCount", value.getWriteErrorCount().getAndSet(0));
        // The last error message is taken and cleared, so it appears in only one harvest.
        r.put("writeErrorMessage", value.getWriteError().getAndSet(null));
        r.put("writeColumn", value.getWriteColumn().getAndSet(0));
        r.put("writeCell", value.getWriteCell().getAndSet(0));
        // The latency bucket counters are reset in the same way as the other counters.
        r.put("writeMs0_10", value.w_ms0_10.getAndSet(0));
        r.put("writeMs10_100", value.w_ms10_100.getAndSet(0));
        r.put("writeMs100_1000", value.w_ms100_1000.getAndSet(0));
        r.put("writes1_10", value.w_s1_10.getAndSet(0));
        r.put("writes10_n", value.w_s10_n.getAndSet(0));

        bytes = value.getReadTotalBytes().getAndSet(0);
        r.put("readByes", bytes);
        r.put("readBytesK", bytes / 1024);
        r.put("readBytesM", bytes / 1024 / 1024);
        r.put("readCount", value.getReadCount().getAndSet(0));
        r.put("readCountTime", value.getReadTotalTime().getAndSet(0) / 1e6);
        r.put("readMaxTime", value.getReadMaxTime().getAndSet(0) / 1e6);
        r.put("readErrorCount", value.getReadErrorCount().getAndSet(0));
        r.put("readErrorMessage", value.getReadError().getAndSet(null));
        r.put("readColumn", value.getReadColumn().getAndSet(0));
        r.put("readCell", value.getReadCell().getAndSet(0));
        r.put("readMs0_10", value.r_ms0_10.getAndSet(0));
        r.put("readMs10_100", value.r_ms10_100.getAndSet(0));
        r.put("readMs100_1000", value.r_ms100_1000.getAndSet(0));
        r.put("reads1_10", value.r_s1_10.getAndSet(0));
        r.put("reads10_n", value.r_s10_n.getAndSet(0));

        return r;
    }


    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
        // A null or empty list yields null instead of an empty total.
        if (null != collected && !collected.isEmpty()) {
            Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>(1);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            long writeBytesK = 0;
            long writeCount = 0;
            double writeCountTime = 0;
            long writeColumn = 0;
            long writeCell = 0;
            long writeErrorCount = 0;
            long readBytesK = 0;
            long readCount = 0;
            double readCountTime = 0;
            long readColumn = 0;
            long readCell = 0;
            long readErrorCount = 0;

            // Each cast fixes the boxed type a row must hold for that key; any other type raises
            // ClassCastException.
            for (Map<String, Object> m : collected) {
                writeBytesK += (Long) m.get("writeBytesK");
                writeCount += (Integer)m.get("writeCount");
                writeCountTime += (Double) m.get("writeCountTime");
                writeColumn += (Long) m.get("writeColumn");
                writeCell += (Integer)m.get("writeCell");
                writeErrorCount += (Integer)m.get("writeErrorCount");
                readBytesK += (Long) m.get("readBytesK");
                readCount += (Integer) m.get("readCount");
                readCountTime += (Double) m.get("readCountTime");
                readColumn += (Long) m.get("readColumn");
                readCell += (Integer) m.get("readCell");
                readErrorCount += (Integer) m.get("readErrorCount");
            }

            // Only these twelve sums reach the total; error messages, raw byte counts, max times
            // and latency buckets stay per table.
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("writeBytesK", writeBytesK);
            row.put("writeCount", writeCount);
            row.put("writeCountTime", writeCountTime);
            row.put("writeColumn", writeColumn);
            row.put("writeCell", writeCell);
            row.put("writeErrorCount", writeErrorCount);
            row.put("readBytesK", readBytesK);
            row.put("readCount", readCount);
            row.put("readCountTime", readCountTime);
            row.put("readColumn", readColumn);
            row.put("readCell", readCell);
            row.put("readErrorCount", readErrorCount);

            list.add(row);
            result.put("total", list);
            return result;
        } else {
            return null;
        }
    }
}
