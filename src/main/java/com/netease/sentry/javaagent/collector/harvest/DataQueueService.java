package com.netease.sentry.javaagent.collector.harvest;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.message.AppMonitorDataReportRequest;
import com.netease.sentry.javaagent.collector.message.MonitorInvokerService;
import com.netease.sentry.javaagent.collector.message.SecondAppMonitorDataReportRequest;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A bounded queue of reports and the thread that sends them, one at a time, through
 * MonitorInvokerService. A report that finds the queue full is dropped; one that fails to send
 * is dropped too, so a master that is down does not hold the harvests back.
 */
public class DataQueueService implements Runnable {

    private static final Logger LOG = CollectorLogFactory.getLogger(DataQueueService.class);
    private static final int QUEUE_SIZE = 1000;
    private static final DataQueueService INSTANCE = new DataQueueService("DataSendThread");

    private final BlockingQueue<AppMonitorDataReportRequest> queue = new ArrayBlockingQueue<AppMonitorDataReportRequest>(QUEUE_SIZE);
    private final Thread thread;

    public DataQueueService(String threadName) {
        thread = new Thread(this, threadName);
        thread.setDaemon(true);
    }

    public static DataQueueService getInstance() {
        return INSTANCE;
    }

    /**
     * False when the queue is full and the report is dropped.
     */
    public boolean addEntry(AppMonitorDataReportRequest request) {
        boolean added = queue.offer(request);
        if (!added) {
            LOG.severe("report queue is full, report dropped");
        }
        return added;
    }

    public synchronized void start() {
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    public void stop() {
        thread.interrupt();
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            LOG.log(Level.SEVERE, "failed to join", e);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                AppMonitorDataReportRequest request = queue.take();
                try {
                    if (request instanceof SecondAppMonitorDataReportRequest) {
                        MonitorInvokerService.getInstance().reportSecond((SecondAppMonitorDataReportRequest) request);
                    } else {
                        MonitorInvokerService.getInstance().report(request);
                    }
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "failed to send report: " + e.getMessage());
                }
            }
        } catch (InterruptedException e) {
            LOG.info(thread.getName() + " exit!");
        }
    }
}
