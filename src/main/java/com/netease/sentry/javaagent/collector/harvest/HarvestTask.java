/*
 * Harvests one list of collectors: each collector's model aggregators are drained into rows, the
 * collector may add rows derived from them, and the result is queued as one report through
 * DataQueueService. Rows a collector keeps for each opposite-end program go into separate reports,
 * one per program, stamped with that program's app, instance, host and cluster. All reports take
 * domain and group ids from the last master response in ConfigData, and nothing is harvested until
 * that response exists and succeeded. The collector list can be replaced between runs, and the
 * ScheduledFuture of the scheduled task is stored here for its owner.
 */
package com.netease.sentry.javaagent.collector.harvest;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.CollectorManager;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.api.ModelAggregator;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.OppositeEndMonitorInfo;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigResponse;
import com.netease.sentry.javaagent.collector.message.AppMonitorDataReportRequest;
import com.netease.sentry.javaagent.collector.message.MonitorItemApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Harvests the collectors of one interval and queues one report for them, and one for each
 * program at the other end whose rows a collector recorded.
 */
public class HarvestTask implements Runnable {

    private static Logger logger = CollectorLogFactory.getLogger(HarvestTask.class);

    /**
     * This field is volatile so that a list set through setCollectorList is seen by the thread
     * that runs the task. Each run reads the field once.
     */
    private volatile List<String> collectorList;
    /**
     * The interval is only used in the failure log message.
     */
    private final int interval;
    private ScheduledFuture<?> scheduledFuture;

    public HarvestTask(List<String> collectorList, int interval) {
        this.collectorList = collectorList;
        this.interval = interval;
    }

    /**
     * Only enables collectors: names that CollectorManager does not know are skipped, and no
     * collector is disabled here.
     */
    public void enableAll() {
        for (String name : collectorList) {
            Collector c = CollectorManager.getCollector(name);
            if (c != null) {
                c.setEnable(true);
            }
        }
    }

    public void run() {
        // An exception thrown by a periodic ScheduledExecutorService task stops its later runs.
        // Catching Throwable here keeps the task running on its schedule.
        try {
            harvest(collectorList);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "harvest of interval " + interval + " failed", e);
        }
    }

    /**
     * Nothing is reported before a successful registration; the report takes its ids from it.
     */
    public static void harvest(List<String> collectorNames) {
        // The response is read once into a local so the whole harvest uses one response, even if a
        // heartbeat replaces it in the meantime.
        AppMasterConfigResponse response = ConfigData.previousAppMasterRegisterResponse;
        if (response == null || response.getErrorCode() != 0) {
            if (ConfigManager.isDebugEnable()) {
                logger.info("response is null or is error, nothing harvested");
            }
            return;
        }
        // The timestamp is in whole seconds and is shared by every report of this harvest; for
        // example, 1700000000123 ms becomes 1700000000.
        long timestamp = System.currentTimeMillis() / 1000;
        List<AppMonitorDataReportRequest.CollectorDataItem> dataList = new ArrayList<AppMonitorDataReportRequest.CollectorDataItem>();
        for (String name : collectorNames) {
            // Null names and unknown names produce no item.
            Collector c = name == null ? null : CollectorManager.getCollector(name);
            if (c == null) {
                continue;
            }
            // A collector without a monitor item is still reported, with monitor item id 0 and no
            // name or collector id.
            MonitorItemApp item = ConfigData.getMonitorItemByCollectorName(name);
            // This map receives every harvested row, uploaded or not, so the collector's
            // afterHarvest can use all of them.
            Map<String, List<Map<String, Object>>> all = new HashMap<String, List<Map<String, Object>>>();
            AppMonitorDataReportRequest.CollectorDataItem dataItem = harvest(c, c.getModelAggregatorList(), item == null ? 0 : item.getMonitorItemId(), all);
            if (item != null) {
                dataItem.setMonitorItemName(item.getMonitorItemName());
                dataItem.setCollectorId(item.getCollectorId());
            }
            try {
                // Maps that afterHarvest returns replace any models with the same name. If it
                // throws, the item is still reported with the rows gathered so far.
                Map<String, List<Map<String, Object>>> after = c.afterHarvest(all);
                if (after != null) {
                    dataItem.getData().putAll(after);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "error occurred after harvest:" + name, e);
            }
            dataList.add(dataItem);

            // Each opposite end gets its own item. That item's all-map is discarded, so the
            // collector's afterHarvest never sees these rows.
            for (Map.Entry<OppositeEndMonitorInfo, Map<String, ModelAggregator>> e : c.getOppoAggMap().entrySet()) {
                OppositeEndMonitorInfo info = e.getKey();
                AppMonitorDataReportRequest.CollectorDataItem oppoItem = harvest(c, e.getValue().values(), info.getMonitorItemId(),
                        new HashMap<String, List<Map<String, Object>>>());
                if (item != null) {
                    oppoItem.setCollectorId(item.getCollectorId());
                }
                // An opposite end with no rows sends nothing, whereas main items are listed even
                // when their data is empty.
                if (!oppoItem.getData().isEmpty()) {
                    AppMonitorDataReportRequest request = request(timestamp, info.getApp(), info.getInstance(), info.getHostId(), info.getClusterId(), response);
                    request.setCollectorDataList(Collections.singletonList(oppoItem));
                    DataQueueService.getInstance().addEntry(request);
                }
            }
        }
        // The list is empty only when no named collector was found.
        if (!dataList.isEmpty()) {
            AppMonitorDataReportRequest request = request(timestamp, ConfigManager.getAppName(), ConfigManager.getInstanceName(),
                    response.getHostId(), response.getClusterId(), response);
            request.setCollectorDataList(dataList);
            DataQueueService.getInstance().addEntry(request);
        }
    }

    /**
     * The rows to upload by model; all rows, those not uploaded too, go into all. A failing
     * aggregator marks the item with error code 2 and the rest still run.
     */
    private static AppMonitorDataReportRequest.CollectorDataItem harvest(Collector c, Collection<ModelAggregator> aggregators,
                                                                         int monitorItemId, Map<String, List<Map<String, Object>>> all) {
        AppMonitorDataReportRequest.CollectorDataItem dataItem = new AppMonitorDataReportRequest.CollectorDataItem();
        dataItem.setMonitorItemId(monitorItemId);
        dataItem.setCollectorName(c.getCollectorName());
        Map<String, List<Map<String, Object>>> data = new HashMap<String, List<Map<String, Object>>>();
        for (ModelAggregator agg : aggregators) {
            try {
                // Any failure from here on is caught below, so the remaining aggregators still
                // run.
                List<Map<String, Object>> rows = agg.harvest();
                // A model with null or empty rows is left out of the data entirely rather than
                // sent as an empty list.
                if (rows != null && !rows.isEmpty()) {
                    if (agg.isNeedToUpload()) {
                        data.put(agg.getModelName(), rows);
                    }
                    // Rows of a model that is not uploaded still go into the all-map, so
                    // afterHarvest steps can derive from them.
                    all.put(agg.getModelName(), rows);
                }
                // afterHarvest is called even when the rows are null or empty. Its maps go to both
                // upload and all, whatever isNeedToUpload says, and replace models with the same
                // name.
                Map<String, List<Map<String, Object>>> after = agg.afterHarvest(rows);
                if (after != null) {
                    data.putAll(after);
                    all.putAll(after);
                }
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "error occurred when collecting for collector:" + c.getCollectorName(), t);
                dataItem.setErrorCode(2);
                // Each failure overwrites the error fields, so only the last failing model and its
                // message are reported.
                dataItem.setErrorModel(c.getCollectorName() + "." + agg.getModelName());
                dataItem.setErrorMessage("error occured when collecting data for collector:" + c.getCollectorName() + ",error message:" + t.getMessage());
            }
        }
        dataItem.setData(data);
        return dataItem;
    }

    /**
     * Only domain and group come from the response. Host and cluster are passed in, so
     * opposite-end reports carry the other program's ids.
     */
    private static AppMonitorDataReportRequest request(long timestamp, String app, String instance, int hostId, int clusterId,
                                                       AppMasterConfigResponse response) {
        AppMonitorDataReportRequest request = new AppMonitorDataReportRequest();
        request.setTimestamp(timestamp);
        request.setAppName(app);
        request.setInstance(instance);
        request.setHostId(hostId);
        request.setClusterId(clusterId);
        request.setDomainId(response.getDomainId());
        request.setGroupId(response.getGroupId());
        return request;
    }

    public void setCollectorList(List<String> collectorList) {
        this.collectorList = collectorList;
    }

    public List<String> getColectorList() {
        return collectorList;
    }

    public ScheduledFuture<?> getScheduledFuture() {
        return scheduledFuture;
    }

    public void setScheduledFuture(ScheduledFuture<?> scheduledFuture) {
        this.scheduledFuture = scheduledFuture;
    }
}
