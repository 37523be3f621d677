package com.netease.sentry.javaagent.subsecond;

import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.harvest.DataQueueService;
import com.netease.sentry.javaagent.collector.message.SecondAppMonitorDataReportRequest;
import com.netease.sentry.javaagent.collector.plugin.second.SecondCollector;

/**
 * Sends sub-second reports on a queue and thread of their own, so they never wait behind the
 * regular ones. Reports dropped on a full queue are counted by SecondCollector, which is announced
 * to the master once sub-second reports start.
 */
public class SecondMonitorInfoCollector {

    private static final SecondMonitorInfoCollector INSTANCE = new SecondMonitorInfoCollector();

    private final DataQueueService queue = new DataQueueService("SecondDataSendThread");

    private SecondMonitorInfoCollector() {
        CollectorsToRegister.register(SecondCollector.collector.getCollectorName());
        queue.start();
    }

    public static SecondMonitorInfoCollector getInstance() {
        return INSTANCE;
    }

    public void addEntry(SecondAppMonitorDataReportRequest request) {
        if (!queue.addEntry(request)) {
            SecondCollector.fullCountIncrement();
        }
    }
}
