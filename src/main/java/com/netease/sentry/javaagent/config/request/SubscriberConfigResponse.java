package com.netease.sentry.javaagent.config.request;

import java.util.List;

/**
 * This client's answer to CONFIG_OBTAIN: every cached key with its value and md5.
 */
public class SubscriberConfigResponse {

    private List<ConfigItem> items;

    public List<ConfigItem> getItems() {
        return items;
    }

    public void setItems(List<ConfigItem> items) {
        this.items = items;
    }
}
