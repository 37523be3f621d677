/*
 * The request body for the master's extra-settings call, which names the cluster by id.
 */
package com.netease.sentry.javaagent.collector.message;

import lombok.Data;

@Data
public class AppMasterConfigExtraRequest {
    private int clusterId;
}
