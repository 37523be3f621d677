/*
 * Runs on the sub-second scheduler and turns one harvest of each listed collector into a
 * SecondAppMonitorDataReportRequest queued on SecondMonitorInfoCollector. It does nothing unless
 * the last registration response exists and has error code 0. For each collector, every
 * aggregator's rows go in, then each aggregator's afterHarvest output, and finally the collector's
 * own afterHarvest output is merged into the upload map. HarvestTaskScheduler.setSecondMonitorItem
 * replaces the item list while the task stays scheduled, and reads the list back to disable
 * collectors on cancellation.
 */
package com.netease.sentry.javaagent.collector.harvest;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.CollectorManager;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.api.ModelAggregator;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigResponse;
import com.netease.sentry.javaagent.collector.message.AppMonitorDataReportRequest;
import com.netease.sentry.javaagent.collector.message.MonitorItemApp;
import com.netease.sentry.javaagent.collector.message.SecondAppMonitorDataReportRequest;
import com.netease.sentry.javaagent.subsecond.SecondMonitorInfoCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecondHarvestTask implements Runnable {

  private static Logger logger = CollectorLogFactory.getLogger(SecondHarvestTask.class);

  private ScheduledFuture<?> scheduledFuture;

  private List<MonitorItemApp> monitorItemList;


  public void setMonitorItemList(List<MonitorItemApp> monitorItemList) {
    this.monitorItemList = monitorItemList;
  }

  private void collectInfoMessage(){

    AppMasterConfigResponse response = ConfigData.previousAppMasterRegisterResponse;

    if ((response != null) && (response.getErrorCode() == 0)) {

      // The field is read once, so a single run works on one list even if it is replaced
      // meanwhile.
      List<MonitorItemApp> items = monitorItemList;

      if (null != items && !items.isEmpty()) {

        // One timestamp is taken before harvesting and is shared by every collector in the report;
        // seconds are truncated, so 12345678 ms gives 12345.
        long timestampMillis = System.currentTimeMillis();
        long timestamp = timestampMillis / 1000;
        List<AppMonitorDataReportRequest.CollectorDataItem> collectorDataList = new ArrayList<AppMonitorDataReportRequest.CollectorDataItem>();
        String collectorName = null;
        for (MonitorItemApp item : items) {
          collectorName = item.getCollectorName();
          // Items with no collector name, an unknown collector or no aggregators produce no data
          // item. The enable flag is only logged, never checked.
          if (null == collectorName){
            continue;
          }
          Collector cb = CollectorManager.getCollector(collectorName);
          if (cb == null) {
            if (ConfigManager.isDebugEnable()) {
              logger.info("not valid collector:" + collectorName);
            }
            continue;
          }

          if (ConfigManager.isDebugEnable()) {
            logger.info("second enable collector:" + cb.getCollectorName() + ",enable:" + cb.isEnable());
          }

          List<ModelAggregator> agglist = cb.getModelAggregatorList();

          if (agglist == null || agglist.isEmpty()) {
            if (ConfigManager.isDebugEnable()) {
              logger.info("aggregate is null:" + collectorName);
            }
            continue;
          }

          AppMonitorDataReportRequest.CollectorDataItem dataItem = new AppMonitorDataReportRequest.CollectorDataItem();
          dataItem.setMonitorItemId(item.getMonitorItemId());
          dataItem.setMonitorItemName(item.getMonitorItemName());
          dataItem.setCollectorId(item.getCollectorId());
          dataItem.setCollectorName(cb.getCollectorName());

          Map<String, List<Map<String, Object>>> modelDataToUpload = new HashMap<String, List<Map<String, Object>>>();
          Map<String, List<Map<String, Object>>> modelDataAll = new HashMap<String, List<Map<String, Object>>>();

          // Rows go into modelDataAll always, but into modelDataToUpload only when the aggregator
          // wants them uploaded. afterHarvest runs even for null or empty rows, and its output
          // goes into both maps, overwriting any entry with the same model name.
          for (ModelAggregator agg : agglist) {
            try {
              List<Map<String, Object>> rows = agg.harvest();

              if (rows != null && !rows.isEmpty()) {


                if (ConfigManager.isDebugEnable()){
                  StringBuilder sb = new StringBuilder();
                  sb.append("second collector data:").append(collectorName).append(".").append(agg.getModelName()).append("=").append(rows);
                  logger.info(sb.toString());
                }
                if (agg.isNeedToUpload()){
                  modelDataToUpload.put(agg.getModelName(), rows);
                }
                modelDataAll.put(agg.getModelName(), rows);

              }else{
                if (ConfigManager.isDebugEnable()) {
                  logger.info("second collector data is empty:"  + collectorName + "." + agg.getModelName());
                }
              }

              try {

                Map<String, List<Map<String, Object>>> after = agg.afterHarvest(rows);
                if (after != null) {
                  modelDataToUpload.putAll(after);
                  modelDataAll.putAll(after);
                }
              } catch (Throwable e) {
                logger.log(
                          Level.SEVERE,
                          "second collector error occurred when doing after collector:" + cb.getCollectorName()
                          + ",aggregate name:" + agg.getModelName(), e);

              }

            } catch (Throwable t) {

              // A failing harvest marks the item with error code 2; a later failing aggregator
              // overwrites these fields, so only the last failure is reported, and the other
              // aggregators still run.
              logger.log(Level.SEVERE, "second collector error occurred when collecting for colector:" + cb.getCollectorName(),t);
              dataItem.setErrorCode(2);
              dataItem.setErrorModel(collectorName + "." + agg.getModelName());
              dataItem.setErrorMessage("second collector error occured when collecting data for collector:" + cb.getCollectorName() + ",error message:" + t.getMessage());
            }
          }
          try {

            // The collector sees every model's data, including rows that are not uploaded; its
            // result is added only to the upload map. An Error thrown here is not caught and ends
            // the run in run's handler, so no report is queued.
            Map<String, List<Map<String, Object>>> afterHarvest = cb.afterHarvest(modelDataAll);
            if (afterHarvest != null) {
              modelDataToUpload.putAll(afterHarvest);
            }

          } catch (Exception e) {
            logger.log(Level.SEVERE, "second collector error occurred after harvest afterHarvest:" + cb.getCollectorName(), e);

          }

          dataItem.setData(modelDataToUpload);

          collectorDataList.add(dataItem);

        }// end for colector

        // No report is queued when no collector produced a data item.
        if (collectorDataList.isEmpty()) {
          return;
        }
        SecondAppMonitorDataReportRequest request = new SecondAppMonitorDataReportRequest();
        request.setTimestampMillis(timestampMillis);
        request.setTimestamp(timestamp);
        request.setAppName(ConfigManager.getAppName());
        request.setInstance(ConfigManager.getInstanceName());
        // The ids come from the cached registration response, not from the system properties that
        // RegisterTimer sets.
        request.setHostId(response.getHostId());
        request.setClusterId(response.getClusterId());
        request.setDomainId(response.getDomainId());
        request.setGroupId(response.getGroupId());
        request.setCollectorDataList(collectorDataList);

        SecondMonitorInfoCollector.getInstance().addEntry(request);

      } else {
        // Logged on every run while the list is empty, not only in debug mode.
        logger.info("agent not turn on second monitor,secondMonitorList is empty.");
      }

    } else {
      if (ConfigManager.isDebugEnable()) {
        logger.info("response is null or is error:" + (response == null ? "null" : response.getErrorCode()));
      }
    }
  }

  /**
   * Throwable is caught because an exception escaping a scheduleAtFixedRate task would stop all
   * later runs of the task.
   */
  public void run() {
    try {

      collectInfoMessage();

    } catch (Throwable e) {
      logger.log(Level.SEVERE, "second collector message occur error,"+e.getMessage(),e);
    }
  }

  public ScheduledFuture<?> getScheduledFuture() {
    return scheduledFuture;
  }

  public void setScheduledFuture(ScheduledFuture<?> scheduledFuture) {
    this.scheduledFuture = scheduledFuture;
  }


	public List<MonitorItemApp> getMonitorItemList() {
		return monitorItemList;
	}
}
