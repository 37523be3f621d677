package com.netease.sentry.javaagent.collector.message;

import lombok.Data;

/**
 * Asks for the config-server list; md5 is that of the list the client already has.
 */
@Data
public class AppConfigServerIpRequest {
    private String md5;

    public AppConfigServerIpRequest() {
    }

    public AppConfigServerIpRequest(String md5) {
        this.md5 = md5;
    }
}
