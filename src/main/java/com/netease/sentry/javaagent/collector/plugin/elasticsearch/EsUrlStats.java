/*
 * Section timing stats for Elasticsearch URLs. onException and onFinally feed the inherited
 * counters, and harvestMap turns a harvested SectionStatsValue into a keyed map for reporting,
 * with the error text capped by EsHelper.checkMessage.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.stats.SectionStats;
import com.netease.sentry.javaagent.collector.stats.SectionStatsValue;

import java.util.HashMap;
import java.util.Map;

public class EsUrlStats extends SectionStats {

    public void onException(Exception e) {
        if(e== null){
            return;
        }
        super.onThrowable(e);
        // After the inherited error handling, lastError is set to the exception message alone.
        lastError.set(e.getMessage());
    }

    @Override
    public long onFinally(long start) {
        // A start of 0 returns 0 without touching the inherited counters, so a call whose start
        // time was never recorded does not change the stats.
        if (start == 0) {
            return 0;
        }
        return super.onFinally(start);
    }

    public Map<String, Object> harvestMap() {
        SectionStatsValue harvest = this.harvest();
        // No harvested value gives null rather than an empty map.
        if (harvest == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("invokeCount", harvest.getInvokeCount());
        map.put("runningCount", harvest.getRunningCount());
        map.put("totalTime", harvest.getTotalTime());
        map.put("cocurrentMax", harvest.getConcurrentMax());
        map.put("errorCount", harvest.getErrorCount());
        map.put("lastError", EsHelper.checkMessage(harvest.getLastError()));
        map.put("maxTime", harvest.getMaxTime());
        map.put("ms0_10", harvest.getMs0_10());
        map.put("ms10_100", harvest.getMs10_100());
        map.put("ms100_1000", harvest.getMs100_1000());
        map.put("s1_10", harvest.getS1_10());
        map.put("s10_n", harvest.getS10_n());
        map.put("ms100_200", harvest.getMs100_200());
        map.put("ms200_300", harvest.getMs200_300());
        map.put("ms300_500", harvest.getMs300_500());
        map.put("ms500_700", harvest.getMs500_700());
        map.put("ms700_1000", harvest.getMs700_1000());
        return map;
    }
}
