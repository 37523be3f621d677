package com.netease.sentry.javaagent.collector.harvest;

import com.netease.sentry.javaagent.collector.message.AppMonitorDataReportRequest;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataQueueServiceTest {

    @Test
    public void aFullQueueRefusesReports() {
        DataQueueService queue = new DataQueueService("not-started");
        for (int i = 0; i < 1000; i++) {
            assertTrue(queue.addEntry(new AppMonitorDataReportRequest()));
        }
        assertFalse(queue.addEntry(new AppMonitorDataReportRequest()));
    }
}
