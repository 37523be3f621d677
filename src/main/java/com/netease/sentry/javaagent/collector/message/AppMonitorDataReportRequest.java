package com.netease.sentry.javaagent.collector.message;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One report: the rows of each collector harvested at one time, per monitor item.
 */
@Data
public class AppMonitorDataReportRequest {
    private long timestamp;
    private String appName;
    private String instance;
    private int hostId;
    private int clusterId;
    private int domainId;
    private int groupId;
    private List<CollectorDataItem> collectorDataList;

    /**
     * The rows of one collector, by model name. errorCode 2 marks a model that failed to harvest.
     */
    @Data
    public static class CollectorDataItem {
        private int monitorItemId;
        private String monitorItemName;
        private int collectorId;
        private String collectorName;
        private int errorCode;
        private String errorModel;
        private String errorMessage;
        private Map<String, List<Map<String, Object>>> data;
    }
}
