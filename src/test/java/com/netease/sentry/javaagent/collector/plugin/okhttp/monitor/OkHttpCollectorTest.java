/*
 * Tests how OkHttpCollector turns calls into harvested rows. Each call runs onStart, setTarget and
 * onComplete, and harvest returns rows keyed by model name. Because the collector is static, each
 * test begins with a draining harvest. After each test the private pattern field is cleared by
 * reflection. The tests cover URL keys without the query, error and close counts, status-code
 * rows, the invocation model's total row, and filtering and renaming by a URL pattern.
 */
package com.netease.sentry.javaagent.collector.plugin.okhttp.monitor;

import com.netease.sentry.javaagent.collector.api.ModelAggregator;
import com.netease.sentry.javaagent.collector.config.UrlPattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OkHttpCollectorTest {

    @Before
    public void drain() {
        // Drains rows left by earlier tests so the counts here start at zero.
        OkHttpCollector.INSTANCE.harvest();
    }

    @After
    public void noPattern() throws Exception {
        setPattern(null);
    }

    /**
     * Sets the private static pattern through reflection; null removes it, and any other text
     * becomes a UTF-8 UrlPattern.
     */
    static void setPattern(String setting) throws Exception {
        Field f = OkHttpCollector.class.getDeclaredField("pattern");
        f.setAccessible(true);
        f.set(null, setting == null ? null : new UrlPattern(setting, "UTF-8"));
    }

    /**
     * Asserts exactly one row and puts all the rows in the failure message.
     */
    static Map<String, Object> only(List<Map<String, Object>> rows) {
        assertEquals(String.valueOf(rows), 1, rows.size());
        return rows.get(0);
    }

    /**
     * One call in the order the collector needs; a null e marks success.
     */
    static void call(String url, Throwable e) {
        OkHttpCollector.onStart("h", url, "GET");
        OkHttpCollector.setTarget("server");
        OkHttpCollector.onComplete(e);
    }

    @Test
    public void callsAreKeyedByUrlWithoutQueryWithATotalRow() {
        call("http://h:1/a?x=1", null);
        call("http://h:1/a?x=2", new IOException("reset"));
        // A completion with no started call adds nothing: invokeCount and responseCloseCount stay
        // at 2.
        OkHttpCollector.onComplete(null);
        // The 404 is recorded under the URL with its query cut, like the calls.
        OkHttpCollector.onNot2XXStatusCode("http://h:1/a?x=3", 404);

        Map<String, List<Map<String, Object>>> data = OkHttpCollector.INSTANCE.harvest();
        Map<String, Object> row = only(data.get("invocation"));
        assertEquals("http://h:1/a", row.get("url"));
        assertEquals(2, row.get("invokeCount"));
        assertEquals(1, row.get("errorCount"));
        assertEquals(2, row.get("responseCloseCount"));
        assertEquals(2, only(data.get("hostInvocation")).get("invokeCount"));
        // The cluster row keeps only the path, without scheme, host or port.
        assertEquals("/a", only(data.get("clusterInvocation")).get("url"));
        row = only(data.get("statusCode"));
        assertEquals("http://h:1/a", row.get("url"));
        assertEquals("404", row.get("code"));

        for (ModelAggregator agg : OkHttpCollector.INSTANCE.getModelAggregatorList()) {
            if ("invocation".equals(agg.getModelName())) {
                // afterHarvest sums the harvested invocation rows into a "total" row.
                row = only(agg.afterHarvest(data.get("invocation")).get("total"));
                assertEquals(2, row.get("invokeCount"));
                assertEquals(1, row.get("errorCount"));
            }
        }
    }

    @Test
    public void withAPatternOnlyMatchingUrlsCountAndUnderThePattern() throws Exception {
        setPattern("/a/*");
        call("http://h:1/a/7?x=1", null);
        call("http://h:1/b/7", null);

        Map<String, List<Map<String, Object>>> data = OkHttpCollector.INSTANCE.harvest();
        assertEquals("/a/*", only(data.get("invocation")).get("url"));
        assertEquals(1, only(data.get("hostInvocation")).get("invokeCount"));
        // With no status code recorded, the statusCode model is absent rather than empty.
        assertNull(data.get("statusCode"));
    }
}
