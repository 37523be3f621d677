/*
 * Reports the detected client library versions as a single "info" row. The setters store each
 * version, and constructItemRow adds a field only for a version that has been set, so with neither
 * set the row is empty.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class MemcachedInfoAggregator extends NonePrimaryKeyAggregator {

    /**
     * Set through the collector's static setter and read when the row is built.
     */
    private String xmemcachedVersion;

    private String javaClientVersion;

    @Override
    public String getModelName() {
        return "info";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        Map<String, Object> row = new HashMap<String, Object>();
        if (xmemcachedVersion != null) {
            row.put("xmemcachedVersion", xmemcachedVersion);
        }
        if (javaClientVersion != null) {
            row.put("javaClientVersion", javaClientVersion);
        }
        return row;
    }

    public void setXmemcachedVersion(String xmemcachedVersion) {
        this.xmemcachedVersion = xmemcachedVersion;
    }

    public void setJavaClientVersion(String javaClientVersion) {
        this.javaClientVersion = javaClientVersion;
    }

}
