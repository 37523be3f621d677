/*
 * Holds the monitor address list, which is replaced whole, and sends ordinary and sub-second
 * reports to separate paths. The first address that answers 200 ends the send. When every address
 * fails, the last error is thrown to the caller; DataQueueService then logs the error and drops
 * the report.
 */
package com.netease.sentry.javaagent.collector.message;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends reports to the monitor addresses: the forced list when one is set, else the master. The
 * addresses are tried in order until one takes the report.
 */
public class MonitorInvokerService {

    private static final Logger LOG = CollectorLogFactory.getLogger(MonitorInvokerService.class);
    private static final MonitorInvokerService INSTANCE = new MonitorInvokerService();

    /**
     * Volatile and replaced whole, so a send already in progress keeps the list it read. An empty
     * list means reports go to the master url.
     */
    private volatile List<String> monitorList = Collections.emptyList();

    public static MonitorInvokerService getInstance() {
        return INSTANCE;
    }

    public void setMonitorList(List<String> monitorList) {
        this.monitorList = monitorList;
    }

    public void report(AppMonitorDataReportRequest request) throws IOException {
        send("/report", request);
    }

    public void reportSecond(SecondAppMonitorDataReportRequest request) throws IOException {
        send("/secondReport", request);
    }

    private void send(String path, Object request) throws IOException {
        List<String> addresses = monitorList.isEmpty() ? Collections.singletonList(ConfigManager.getMasterUrl()) : monitorList;
        IOException last = null;
        for (String address : addresses) {
            try {
                // Because the response type is null, the answer is read but not parsed. Only the
                // 200 status matters.
                MasterInvokerService.post(address, path, request, null);
                return;
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "failed to send to " + address + path + ": " + e.getMessage());
                last = e;
            }
        }
        // This line is reached only after every address failed. The address list is never empty
        // here, so last has been set.
        throw last;
    }
}
