/*
 * Counts OkHttp calls per URL and HTTP method, using thread-locals to pair each onStart with the
 * onComplete on the same thread. onStart fetches the stats object for the key from the base
 * MultiPrimaryKeyAggregator and saves the value its onStart returns. onComplete hands that value
 * back for error and close accounting, then clears both thread-locals. At harvest each key becomes
 * a row, and afterHarvest folds all rows into one total row.
 */
package com.netease.sentry.javaagent.collector.plugin.okhttp.monitor;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.InvocationAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OkHttpInvocationAggregator extends MultiPrimaryKeyAggregator<OkHttpInvocationInfo> {

    // 记录开始时间的start方法，与记录结束的complete方法在同一个线程，度量方法调用的并发量需要计算有多少个线程在执行该方法
    private static final ThreadLocal<OkHttpInvocationInfo> sInvocationTl = new ThreadLocal<>();
    /**
     * Holds the value returned by invocationInfo.onStart, which onComplete passes back to
     * onThrowable and onResponseClose.
     */
    private static final ThreadLocal<Long> sStartTimeTl = new ThreadLocal<>();

    @Override
    protected int primaryKeyLength() {
        // The key has two parts, url then method, in the order that getValue and constructItemRow
        // use.
        return 2;
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, OkHttpInvocationInfo value) {
        if (value == null) return null;

        // primaryKey: url,method
        // value: counterInfo
        return value.harvestAndToRow(primaryKey.get(0), primaryKey.get(1));
    }

    @Override
    protected Class<OkHttpInvocationInfo> getValueType() {
        return OkHttpInvocationInfo.class;
    }

    @Override
    public String getModelName() {
        return "invocation";
    }

    public void onStart(String url, String method) {
        // A second onStart on the same thread before onComplete is ignored, so only the outermost
        // call is counted.
        if (sInvocationTl.get() != null) return;
        if (StringUtils.isBlank(url)) return;

        OkHttpInvocationInfo invocationInfo = getValue(url, method);
        long start = invocationInfo.onStart();
        sInvocationTl.set(invocationInfo);
        sStartTimeTl.set(start);
    }

    public void onComplete(Throwable e) {
        try {
            OkHttpInvocationInfo invocationInfo = sInvocationTl.get();
            Long start = sStartTimeTl.get();
            // Nothing was started on this thread (for example a blank URL or a pattern mismatch in
            // the collector), so there is nothing to close.
            if (invocationInfo == null || start == null) {
                return;
            }

            if (e != null) {
                invocationInfo.onThrowable(e, start);
            }
            invocationInfo.onResponseClose(start);
        } finally {
            sInvocationTl.remove();
            sStartTimeTl.remove();
        }
    }

    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
        // No rows means no total row at all, not a row of zeros.
        if (collected == null || collected.isEmpty()) return null;

        // Sums four counters over all rows; for example, rows with invokeCount 3 and 5 give 8. The
        // casts require Integer values, and the maxima such as concurrentMax and maxTime are not
        // carried into the total.
        InvocationAggregator.SV totalStats = new InvocationAggregator.SV();
        for (Map<String, Object> row : collected) {

            Integer invokeCount = (Integer) row.get("invokeCount");
            if (invokeCount != null) {
                totalStats.invokeCount += invokeCount;
            }
            Integer totalTime = (Integer) row.get("totalTime");
            if (totalTime != null) {
                totalStats.totalTime += totalTime;
            }
            Integer errorCount = (Integer) row.get("errorCount");
            if (errorCount != null) {
                totalStats.errorCount += errorCount;
            }
            Integer responseCloseCount = (Integer) row.get("responseCloseCount");
            if (responseCloseCount != null) {
                totalStats.responseCloseCount += responseCloseCount;
            }
        }

        List<Map<String, Object>> totalRows = new ArrayList<>();
        Map<String, Object> row = new HashMap<>();
        row.put("invokeCount", totalStats.invokeCount);
        row.put("totalTime", totalStats.totalTime);
        row.put("errorCount", totalStats.errorCount);
        row.put("responseCloseCount", totalStats.responseCloseCount);
        totalRows.add(row);

        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        // The total row is returned under the key "total", apart from the per-URL rows.
        result.put("total", totalRows);

        return result;
    }
}
