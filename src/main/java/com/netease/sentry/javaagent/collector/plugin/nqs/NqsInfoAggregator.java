/*
 * Holds the reported client version and emits it as the single row of the "info" model, with no
 * key column.
 */
package com.netease.sentry.javaagent.collector.plugin.nqs;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class NqsInfoAggregator extends NonePrimaryKeyAggregator {

    private String nqsClientVersion;

    @Override
    public String getModelName() {
        return "info";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        Map<String, Object> row = new HashMap<String, Object>();
        // Until a version has been set, the row is empty rather than carrying a null
        // clientVersion.
        if(nqsClientVersion != null) {
            row.put("clientVersion", nqsClientVersion);
        }
        return row;
    }

    public void setNqsClientVersion(String nqsClientVersion) {
        this.nqsClientVersion = nqsClientVersion;
    }
}
