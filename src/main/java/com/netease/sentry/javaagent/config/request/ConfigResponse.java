package com.netease.sentry.javaagent.config.request;

/**
 * Reply to a fetch: the value of the key asked for.
 */
public class ConfigResponse {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
