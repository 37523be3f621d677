package com.netease.sentry.javaagent.collector.message;

import lombok.Data;

/**
 * The heartbeat: who this agent is, the md5 of the items it has, and the collectors it offers.
 */
@Data
public class AppMasterConfigRequest {
    private String serviceTag;
    private String appName;
    private String instance;
    private String clusterName;
    private boolean needClusterName;
    private String itemMd5;
    private String collectors;
}
