package com.netease.sentry.javaagent.collector.plugin.dt;

import java.util.Map;

/**
 * Sums harvested rows during one harvest. Not thread-safe: it lives in a local map only.
 */
public class MethodNameAndAddressValue {
    private int invokeCount;
    private long totalTime;
    private int errorCount;
    private int hits;
    private int ms0_3;
    private int ms3_10;
    private int ms10_20;
    private int ms20_50;
    private int ms50_1000;
    private int s1_n;
    private String lastError;

    /**
     * Adds the numeric columns of the row. A missing or non-numeric column adds nothing, e.g.
     * batch rows have no "hits". A non-null "lastError" replaces the one kept so far.
     */
    public void merge(Map<String, Object> row) {
        invokeCount += (int) number(row.get("invokeCount"));
        totalTime += number(row.get("totalTime"));
        errorCount += (int) number(row.get("errorCount"));
        hits += (int) number(row.get("hits"));
        ms0_3 += (int) number(row.get("ms0_3"));
        ms3_10 += (int) number(row.get("ms3_10"));
        ms10_20 += (int) number(row.get("ms10_20"));
        ms20_50 += (int) number(row.get("ms20_50"));
        ms50_1000 += (int) number(row.get("ms50_1000"));
        s1_n += (int) number(row.get("s1_n"));
        Object error = row.get("lastError");
        if (error != null) {
            lastError = error.toString();
        }
    }

    private static long number(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    public int getInvokeCount() {
        return invokeCount;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getHits() {
        return hits;
    }

    public int getMs0_3() {
        return ms0_3;
    }

    public int getMs3_10() {
        return ms3_10;
    }

    public int getMs10_20() {
        return ms10_20;
    }

    public int getMs20_50() {
        return ms20_50;
    }

    public int getMs50_1000() {
        return ms50_1000;
    }

    public int getS1_n() {
        return s1_n;
    }

    public String getLastError() {
        return lastError;
    }
}
