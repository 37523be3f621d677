package com.netease.sentry.javaagent.collector.api;

import java.util.List;
import java.util.Map;

/**
 * One model of a collector: records calls and gives its rows at each harvest.
 */
public interface ModelAggregator {

    String getModelName();

    /**
     * Rows collected since the last harvest; null or empty when there is nothing to report.
     */
    List<Map<String, Object>> harvest();

    /**
     * Extra models computed from the harvested rows, keyed by model name; null for none.
     */
    Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected);

    boolean isNeedToUpload();

    void setEnable(boolean isEnable);

    void setMaxRowCount(int rowCount);
}
