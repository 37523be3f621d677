package com.netease.sentry.javaagent.collector.message;

import java.util.List;

import lombok.Data;

/**
 * The config servers as "host:port"; changed is "true" when the list differs from the md5 sent.
 */
@Data
public class AppConfigServerIpResponse {
    private String changed;
    private String md5;
    private List<String> configServerList;
}
