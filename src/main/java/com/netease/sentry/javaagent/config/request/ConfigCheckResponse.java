package com.netease.sentry.javaagent.config.request;

import java.util.List;

/**
 * Reply to a check: one item per subscribed key, flagged by changed.
 */
public class ConfigCheckResponse {

    private List<ConfigItem> items;

    public List<ConfigItem> getItems() {
        return items;
    }

    public void setItems(List<ConfigItem> items) {
        this.items = items;
    }
}
