/*
 * Holds a server version string and reports it as a single row with key serverVersion under the
 * model name "info". Nothing is reported until a non-blank version is set.
 */
package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerInfoAggregator extends AbstractAggregator {

    private String serverVersion;

    @Override
    public List<Map<String, Object>> harvest() {
        // A blank or unset version yields null rather than an empty list. harvest does not clear
        // the value, so the same row is produced on every harvest.
        if (StringUtils.isBlank(serverVersion)) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> row = new HashMap<String, Object>(1);
        row.put("serverVersion", serverVersion);
        list.add(row);
        return list;
    }

    @Override
    public String getModelName() {
        return "info";
    }

    /**
     * @return the serverVersion
     */
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * @param serverVersion the serverVersion to set
     */
    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

}
