package com.netease.sentry.javaagent.collector.harvest;

import com.netease.sentry.javaagent.collector.CollectorManager;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigResponse;
import com.netease.sentry.javaagent.collector.message.MonitorItemApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the master last said: the last successful heartbeat response and the monitor items it
 * handed out.
 */
public class ConfigData {

    public static volatile AppMasterConfigResponse previousAppMasterRegisterResponse;

    /**
     * Regular and sub-second items, by collector name.
     */
    private static volatile Map<String, MonitorItemApp> itemsByCollector = Collections.emptyMap();

    /**
     * Keeps a successful response. When its items changed, the harvest tasks are set to them:
     * the collectors they name are enabled and all others disabled. A null or failed response
     * changes nothing.
     */
    public static synchronized void setStatus(AppMasterConfigResponse response) {
        if (response == null || response.getErrorCode() != 0) {
            return;
        }
        previousAppMasterRegisterResponse = response;
        if (!response.isItemChanged()) {
            return;
        }
        List<MonitorItemApp> items = response.getMonitorItems() == null ? Collections.<MonitorItemApp>emptyList() : response.getMonitorItems();
        List<MonitorItemApp> secondItems = response.getSecondMonitorItems() == null ? Collections.<MonitorItemApp>emptyList() : response.getSecondMonitorItems();

        Map<String, MonitorItemApp> byCollector = new HashMap<String, MonitorItemApp>();
        Map<String, MonitorItemApp> byItemId = new HashMap<String, MonitorItemApp>();
        Set<String> names = new HashSet<String>();
        for (MonitorItemApp item : items) {
            byCollector.put(item.getCollectorName(), item);
            byItemId.put(String.valueOf(item.getMonitorItemId()), item);
            names.add(item.getCollectorName());
        }
        Set<String> secondNames = new HashSet<String>();
        for (MonitorItemApp item : secondItems) {
            if (!byCollector.containsKey(item.getCollectorName())) {
                byCollector.put(item.getCollectorName(), item);
            }
            secondNames.add(item.getCollectorName());
        }
        itemsByCollector = byCollector;

        HarvestTaskScheduler.setMonitorItem(byItemId, secondNames);
        HarvestTaskScheduler.setSecondMonitorItem(names, secondItems);
        for (String name : secondNames) {
            Collector c = CollectorManager.getCollector(name);
            if (c != null) {
                c.setEnable(true);
            }
        }
    }

    public static MonitorItemApp getMonitorItemByCollectorName(String collectorName) {
        return itemsByCollector.get(collectorName);
    }

    public static int getClusterId() {
        AppMasterConfigResponse r = previousAppMasterRegisterResponse;
        return r == null ? 0 : r.getClusterId();
    }

    public static int getHostId() {
        AppMasterConfigResponse r = previousAppMasterRegisterResponse;
        return r == null ? 0 : r.getHostId();
    }

    /**
     * The id of the monitor item of the collector; 0 when it has none.
     */
    public static int getMonitorId(String collectorName) {
        MonitorItemApp item = itemsByCollector.get(collectorName);
        return item == null ? 0 : item.getMonitorItemId();
    }
}
