package com.netease.sentry.javaagent.collector.message;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A sub-second report, which also carries its time in milliseconds.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SecondAppMonitorDataReportRequest extends AppMonitorDataReportRequest {
    private long timestampMillis;
}
