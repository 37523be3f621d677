package com.netease.sentry.javaagent.config.request;

/**
 * Reply to a registration; ok is "true" when the server accepted it.
 */
public class ConfigRegisterResponse {

    private String ok;

    public String getOk() {
        return ok;
    }
}
