/*
 * Adds to the inherited server stats harvest by capping the errorMessage entry to the shared
 * maximum length, and returns an immutable empty map when there is nothing to report.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.plugin.hbase.ServerStats;

import java.util.Collections;
import java.util.Map;

public class EsServerStats  extends ServerStats {

    @Override
    public Map<String, Object> harvest() {
        Map<String, Object> harvest = super.harvest();
        // The empty case returns Collections.EMPTY_MAP, which cannot take the errorMessage put
        // below.
        if(harvest==null || harvest.isEmpty()){
            return Collections.EMPTY_MAP;
        }
        harvest.put("errorMessage", EsHelper.checkMessage((String) harvest.get("errorMessage")));
        return harvest;
    }
}
