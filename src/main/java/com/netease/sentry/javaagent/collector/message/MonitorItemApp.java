package com.netease.sentry.javaagent.collector.message;

import lombok.Data;

/**
 * A monitor item the master hands out: which collector to harvest, and every how many seconds.
 */
@Data
public class MonitorItemApp {
    private int monitorItemId;
    private String monitorItemName;
    private int collectorId;
    private String collectorName;
    private int interval;
}
