/*
 * Checks ExceptionCollector's per-thread log-call context and its exceptionStatsAggregator. Events
 * are counted into rows keyed by exception type, logging class and log type, and each harvest
 * returns those rows and empties them. ConfigManager.init gets a temporary home folder before any
 * events, because the second test places an exception filter file there. After each test the
 * thread's context is cleared and the aggregator drained.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExceptionCollectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        ExceptionCollector.clearContext();
        ExceptionCollector.exceptionStatsAggregator.harvest();
    }

    private static Map<String, Map<String, Object>> harvest() {
        // Rows are keyed as type|class|logType, for example
        // "java.io.IOException|a.Log|log4j_error"; a repeated key keeps the later row.
        Map<String, Map<String, Object>> rows = new HashMap<>();
        List<Map<String, Object>> list = ExceptionCollector.exceptionStatsAggregator.harvest();
        for (Map<String, Object> row : list) {
            rows.put(row.get("exceptionType") + "|" + row.get("className") + "|" + row.get("logType"), row);
        }
        return rows;
    }

    /**
     * One log call passing through nested hooks counts once: later events on the thread are dropped
     * until the context is cleared. The first message of the interval is kept, cut to 4096 chars.
     */
    @Test
    public void eventsCountOncePerLogCallUntilTheContextIsCleared() throws Exception {
        // The fresh folder has no filter file, so no throwable is filtered out.
        ConfigManager.init(tmp.newFolder().getPath(), new Properties(), "app", "i1");
        ExceptionCollector.onError("a.Log", "log4j_error", "first", new IOException("io"));
        // This event comes before clearContext, so it belongs to the same log call and is dropped.
        ExceptionCollector.onError("a.Log", "cl_log4j_error", "nested", new IOException("io"));
        ExceptionCollector.clearContext();
        // The message is null, but the row keeps "first" from the earlier event, and the count
        // becomes 2.
        ExceptionCollector.onError("a.Log", "log4j_error", null, new IOException("second"));
        ExceptionCollector.clearContext();
        // With no throwable, the type is NONE, no stack trace is stored, and the 5000 x's are cut
        // to 4096.
        ExceptionCollector.onError("a.Log", "log4j_error", new String(new char[5000]).replace('\0', 'x'));

        Map<String, Map<String, Object>> rows = harvest();
        assertEquals(2, rows.size());
        Map<String, Object> io = rows.get("java.io.IOException|a.Log|log4j_error");
        assertEquals(2, io.get("count"));
        assertEquals("first", io.get("message"));
        assertTrue(((String) io.get("stackTrace")).contains("java.io.IOException: io"));
        Map<String, Object> none = rows.get("NONE|a.Log|log4j_error");
        assertEquals(1, none.get("count"));
        assertNull(none.get("stackTrace"));
        assertEquals(4096, ((String) none.get("message")).length());
        // The previous harvest emptied the aggregator.
        assertTrue(harvest().isEmpty());
    }

    /** A throwable the filter rejects is not counted, yet still closes the log call; NONE always counts. */
    @Test
    public void filteredThrowablesAreNotCounted() throws Exception {
        File home = tmp.newFolder();
        // Only java.io.IOException, matched by equality, passes the filter for the exception
        // collector.
        Files.write(new File(home, ConfigManager.EXCEPTION_FILTER_FILE).toPath(), ("<exceptionCollectConfig>"
                + "<filter collectors=\"exception\"><include method=\"equal\" match=\"java.io.IOException\"/></filter>"
                + "</exceptionCollectConfig>").getBytes(StandardCharsets.UTF_8));
        ConfigManager.init(home.getPath(), new Properties(), "app", "i1");
        try {
            // The rejected IllegalStateException still takes the log call. The IOException that
            // follows before clearContext is dropped, so no IOException row appears.
            ExceptionCollector.onError("a.Log", "logback_error", "m", new IllegalStateException());
            ExceptionCollector.onError("a.Log", "logback_error", "m", new IOException());
            ExceptionCollector.clearContext();
            // The type is RuntimeException with an IOException cause. The test expects it to pass
            // the filter and be counted under RuntimeException.
            ExceptionCollector.onError("a.Log", "logback_error", "m", new RuntimeException(new IOException()));
            ExceptionCollector.clearContext();
            ExceptionCollector.onError("a.Log", "logback_error", "m");

            Map<String, Map<String, Object>> rows = harvest();
            assertEquals(2, rows.size());
            assertEquals(1, rows.get("java.lang.RuntimeException|a.Log|logback_error").get("count"));
            assertEquals(1, rows.get("NONE|a.Log|logback_error").get("count"));
        } finally {
            // Reinitializes with a fresh folder that has no filter file, so later tests see no
            // filtering.
            ConfigManager.init(tmp.newFolder().getPath(), new Properties(), "app", "i1");
        }
    }
}
