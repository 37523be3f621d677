package com.netease.sentry.javaagent.collector.message;

import java.util.Map;

import lombok.Data;

/**
 * Extra settings the master keeps for the cluster.
 */
@Data
public class AppMasterConfigExtraResponse {
    private int errorCode;
    private String errorMsg;
    private Map<String, String> extra;
}
