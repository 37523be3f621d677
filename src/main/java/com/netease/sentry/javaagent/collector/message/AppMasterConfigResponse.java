package com.netease.sentry.javaagent.collector.message;

import java.util.List;

import lombok.Data;

/**
 * The master's answer to a heartbeat. errorCode 0 is success; the items are meant to be applied
 * only when itemChanged is set.
 */
@Data
public class AppMasterConfigResponse {
    private int errorCode;
    private String errorMsg;
    private String clusterName;
    private int clusterId;
    private int hostId;
    private int domainId;
    private int groupId;
    private String itemMd5;
    private boolean itemChanged;
    private List<MonitorItemApp> monitorItems;
    private List<MonitorItemApp> secondMonitorItems;
}
