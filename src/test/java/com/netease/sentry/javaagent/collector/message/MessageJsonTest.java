/*
 * Round-trips message objects through SJson.toJson and SJson.fromJson, then compares them with
 * equals. The checks therefore rest on the message classes' equals covering the fields that are
 * set. One case is a config response with a nested item. The other is a sub-second report whose
 * row map mixes long, double, string and null values.
 */
package com.netease.sentry.javaagent.collector.message;

import com.netease.sentry.javaagent.collector.util.json.SJson;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class MessageJsonTest {

    @Test
    public void heartbeatResponseSurvivesTheRoundTrip() throws Exception {
        MonitorItemApp item = new MonitorItemApp();
        item.setMonitorItemId(10);
        item.setCollectorName("JVM");
        // The quote and the newline must be escaped on the way out and restored on the way back
        // for equals to hold.
        item.setMonitorItemName("app \"quoted\"\n");
        item.setInterval(60);
        AppMasterConfigResponse r = new AppMasterConfigResponse();
        r.setClusterId(3);
        r.setItemMd5("abc");
        r.setItemChanged(true);
        r.setMonitorItems(Arrays.asList(item));
        // An empty sub-second list is set, so the round trip must keep it as an empty list.
        r.setSecondMonitorItems(Collections.<MonitorItemApp>emptyList());

        assertEquals(r, SJson.fromJson(SJson.toJson(r), AppMasterConfigResponse.class));
    }

    @Test
    public void reportRowsKeepTheirValues() throws Exception {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("count", 5L);
        row.put("avg", 1.5);
        row.put("name", "a\\b");
        // A key with a null value must come back as a present key holding null.
        row.put("none", null);
        AppMonitorDataReportRequest.CollectorDataItem data = new AppMonitorDataReportRequest.CollectorDataItem();
        data.setCollectorName("JVM");
        data.setData(Collections.<String, List<Map<String, Object>>>singletonMap("memory", Arrays.asList(row)));
        SecondAppMonitorDataReportRequest report = new SecondAppMonitorDataReportRequest();
        report.setTimestampMillis(1234L);
        report.setCollectorDataList(Arrays.asList(data));

        SecondAppMonitorDataReportRequest back = SJson.fromJson(SJson.toJson(report), SecondAppMonitorDataReportRequest.class);
        assertEquals(report, back);
        // HashMap equals compares values with equals, and Long 5 differs from Integer 5. So the
        // row must come back with count as a Long and avg as a Double, not merely as numbers.
        assertEquals(row, back.getCollectorDataList().get(0).getData().get("memory").get(0));
    }
}
