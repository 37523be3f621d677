/*
 * Starts MetricsApp once under the agent, with the Java method collector on and JVM as a
 * sub-second item, and waits for it to exit before any test runs. Each test then reads the rows of
 * that finished run: metrics API values, exception logs, thread-pool stats, the timed method, and
 * the /secondReport requests seen by the master. The shared static run is closed after all tests.
 */
package com.netease.sentry.javaagent.it;

import com.example.metrics.MetricsApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static com.netease.sentry.javaagent.it.AgentRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One run of MetricsApp (metrics API, two thread pools, a timed method), with JVM also handed out
 * as a sub-second item.
 */
public class MetricsThreadPoolMethodIT {

    /**
     * Shared by every test; it is set in runApp and closed in stop.
     */
    static AgentRun run;

    @BeforeClass
    public static void runApp() throws Exception {
        // The third argument names JVM as the collector handed out for sub-second reports, which
        // subSecondReportsAndTheirDropCounter checks.
        run = new AgentRun("metrics", 2, "JVM");
        run.props.setProperty("javaMethodCollectorEnable", "true");
        // A regular expression with escaped dots and a literal $, matching only OrderService's
        // price method.
        run.props.setProperty("javaMethodPattern", "com\\.example\\.metrics\\.MetricsApp\\$OrderService#price");
        // Agent options, no extra JVM arguments, then the program argument "6".
        run.start(MetricsApp.class, "appName=it-app,instance=it-1", Collections.<String>emptyList(), "6");
        // The program must exit with 0 within the limit, and its output is shown on failure, so
        // every test sees complete rows.
        assertEquals(run.output(), 0, run.waitFor(150));
    }

    @AfterClass
    public static void stop() {
        run.close();
    }

    @Test
    public void metricsApiRows() {
        // With count 3, sum 9, max 7 and min -2, the third recorded value must be 4, since 7 +
        // (-2) + 4 = 9.
        JsonObject orders = find(run.rows("IntKeyValue", "value"), "metric", "orders");
        assertEquals(3, orders.get("count").getAsInt());
        assertEquals(9, orders.get("sum").getAsInt());
        assertEquals(7, orders.get("max").getAsInt());
        assertEquals(-2, orders.get("min").getAsInt());
        JsonObject latency = find(run.rows("IntKey2Value2", "value"), "metric", "latency", "key", "api");
        assertEquals(2, latency.get("count").getAsInt());
        assertEquals("first", latency.get("string").getAsString());
        find(run.rows("ExceptionLog", "detail"), "class", "com.example.Shop", "method", "pay",
                "type", IllegalArgumentException.class.getName(), "level", "error", "count", 1);
        // A log entry whose type is NONE, matched by its message only.
        find(run.rows("ExceptionLog", "detail"), "type", "NONE", "message", "no stock");
    }

    @Test
    public void threadPoolRows() {
        // A pool may show up in several stat rows, so the values are summed over every row whose
        // sampled thread name starts with the prefix.
        List<JsonObject> stats = run.rows("sentryThreadPool", "stat");
        assertEquals(20, sum(stats, "orders-pool", "totalTask"));
        assertEquals(0, sum(stats, "orders-pool", "errorTask"));
        assertEquals(20, sum(stats, "mail-pool", "totalTask"));
        assertEquals(3, sum(stats, "mail-pool", "errorTask"));
    }

    private static int sum(List<JsonObject> rows, String threadPrefix, String field) {
        int sum = 0;
        for (JsonObject row : rows) {
            // startsWith lets names such as orders-pool-1 count for the orders-pool prefix.
            if (row.get("threadNameSample").getAsString().startsWith(threadPrefix)) {
                sum += row.get(field).getAsInt();
            }
        }
        return sum;
    }

    @Test
    public void configuredMethodIsTimed() {
        // The method is identified by its parameter signature, here price(int).
        JsonObject price = find(run.rows("JavaMethod", "method"),
                "class", MetricsApp.OrderService.class.getName(), "method", "price(int)");
        assertEquals(10, price.get("invokeCount").getAsInt());
        assertEquals(1, price.get("errorCount").getAsInt());
        // The last error keeps the exception message of the failing call.
        assertTrue(price.get("lastError").getAsString().contains("no price for 7"));
    }

    @Test
    public void subSecondReportsAndTheirDropCounter() {
        int secondReports = 0;
        // Only /secondReport requests are counted; other report paths are skipped.
        for (JsonObject report : run.master.getReports()) {
            if ("/secondReport".equals(report.get("path").getAsString())) {
                secondReports++;
                assertTrue(report.get("timestampMillis").getAsLong() > 0);
                // The first data item of each sub-second report must come from the JVM collector.
                JsonElement item = report.getAsJsonArray("collectorDataList").get(0);
                assertEquals("JVM", item.getAsJsonObject().get("collectorName").getAsString());
            }
        }
        assertTrue("sub-second reports: " + secondReports, secondReports >= 5);
        // The first detail row of secondMonitorCollector holds the drop counter, which must stay
        // at 0.
        assertEquals(0, run.rows("secondMonitorCollector", "detail").get(0).get("count").getAsInt());
    }
}
