/*
 * Section stats for slow Elasticsearch queries that also remember the latest request body.
 * onThrowable stores full stack traces as the last error. harvestMap reports the counters together
 * with that body, which it clears, so each body is reported at most once.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.stats.SectionStats;
import com.netease.sentry.javaagent.collector.stats.SectionStatsValue;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class SlowEsQueryStats extends SectionStats {
    private AtomicReference<String> requestBody = new AtomicReference<>();

    public void setRequestBody(String requestBody){
        // A later call overwrites the stored body, so only the most recent slow query's body is
        // reported.
        this.requestBody.set(requestBody);
    }

    @Override
    public void onThrowable(Throwable e) {
        if(e == null){
            return;
        }
        super.onThrowable(e);
        // The full stack trace is stored rather than just the message; harvestMap later caps it at
        // 65536 chars through EsHelper.checkMessage.
        lastError.set(ExceptionUtil.getThrowableStackTrace(e));
    }

    public Map<String, Object> harvestMap() {
        SectionStatsValue harvest = this.harvest();
        if (harvest == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // getAndSet(null) takes the body and clears it, so the next harvest reports null unless a
        // new body was set in the meantime.
        map.put("requestBody", requestBody.getAndSet(null));

        map.put("invokeCount", harvest.getInvokeCount());
        map.put("totalTime", harvest.getTotalTime());
        map.put("errorCount", harvest.getErrorCount());
        map.put("lastError", EsHelper.checkMessage(harvest.getLastError()));
        map.put("maxTime", harvest.getMaxTime());
        map.put("ms0_10", harvest.getMs0_10());
        map.put("ms10_100", harvest.getMs10_100());
        map.put("ms100_1000", harvest.getMs100_1000());
        map.put("s1_10", harvest.getS1_10());
        map.put("s10_n", harvest.getS10_n());
        return map;

    }
}
