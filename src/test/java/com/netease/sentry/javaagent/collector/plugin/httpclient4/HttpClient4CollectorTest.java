/*
 * Tests the HttpClient 4 collector by calling its static hooks in the order instrumented code
 * would: onStart, then setTarget or onThrowable, then onResponseClose. Each test then harvests the
 * shared instance and reads rows under "invocation", "hostInvocation", "clusterInvocation",
 * "cluster", "exception" and "statusCode". Before each test a harvest drops counts left by earlier
 * tests. After each test the pattern is cleared and ConfigManager is reset to empty properties,
 * since both are static and shared by every test.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.UrlPattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HttpClient4CollectorTest {

    @Before
    public void drain() {
        HttpClient4Collector.instance.harvest();
    }

    @After
    public void defaults() throws Exception {
        setPattern(null);
        ConfigManager.init(null, new Properties(), null, null);
    }

    /**
     * Writes the private static pattern field by reflection; null clears it, and any other setting
     * is parsed as a UrlPattern with UTF-8.
     */
    static void setPattern(String setting) throws Exception {
        Field f = HttpClient4Collector.class.getDeclaredField("pattern");
        f.setAccessible(true);
        f.set(null, setting == null ? null : new UrlPattern(setting, "UTF-8"));
    }

    /**
     * Fails with the rows in its message unless there is exactly one row.
     */
    static Map<String, Object> only(List<Map<String, Object>> rows) {
        assertEquals(String.valueOf(rows), 1, rows.size());
        return rows.get(0);
    }

    static void call(String url) {
        HttpClient4Collector.onStart("http://h:1", url, "GET");
        HttpClient4Collector.setTarget("server");
        HttpClient4Collector.onResponseClose();
    }

    @Test
    public void callsAreKeyedByUrlWithoutQueryAndEndAtTheFirstClose() {
        call("http://h:1/a?x=1");
        call("http://h:1/a?x=2");
        // HttpResponseProxy.close and the body stream close after the call has ended
        HttpClient4Collector.onResponseClose();

        Map<String, List<Map<String, Object>>> data = HttpClient4Collector.instance.harvest();
        Map<String, Object> row = only(data.get("invocation"));
        assertEquals("http://h:1/a", row.get("url"));
        assertEquals("GET", row.get("method"));
        assertEquals(2, row.get("invokeCount"));
        assertEquals(2, row.get("responseCloseCount"));
        row = only(data.get("hostInvocation"));
        assertEquals("http://h:1", row.get("hostUri"));
        assertEquals(2, row.get("invokeCount"));
        row = only(data.get("clusterInvocation"));
        // Cluster rows key the call by its path, "/a", and not by the full URL.
        assertEquals("/a", row.get("url"));
        assertEquals("server", row.get("cluster"));
        assertEquals(2, only(data.get("cluster")).get("invokeCount"));

        List<Map<String, Object>> total = HttpClient4Collector.invocationAggregator.afterHarvest(data.get("invocation")).get("total");
        assertEquals(2, only(total).get("invokeCount"));
        // Once a key has been harvested with no new calls, the harvest has no "invocation" entry
        // at all, not an empty list.
        assertNull("idle keys give no rows", HttpClient4Collector.instance.harvest().get("invocation"));
    }

    @Test
    public void withAPatternOnlyMatchingUrlsCountAndUnderThePattern() throws Exception {
        setPattern("/a/*");
        call("http://h:1/a/7?x=1");
        call("http://h:1/b/7");
        HttpClient4Collector.onStart("http://h:1", "http://h:1/b/8", "GET");
        HttpClient4Collector.onThrowable(new IOException("not counted"));
        HttpClient4Collector.onResponseClose();

        Map<String, List<Map<String, Object>>> data = HttpClient4Collector.instance.harvest();
        Map<String, Object> row = only(data.get("invocation"));
        assertEquals("/a/*", row.get("url"));
        assertEquals(1, row.get("invokeCount"));
        assertEquals(1, only(data.get("hostInvocation")).get("invokeCount"));
        assertEquals("/a/*", only(data.get("clusterInvocation")).get("url"));
        assertNull(data.get("exception"));
    }

    @Test
    public void onlyErrorsOfACountedCallReachTheExceptionRows() {
        HttpClient4Collector.onThrowable(new IOException("no call"));
        HttpClient4Collector.onStart("http://h:2", "http://h:2/down", "POST");
        HttpClient4Collector.onThrowable(new ConnectException("refused"));
        HttpClient4Collector.onResponseClose();

        Map<String, List<Map<String, Object>>> data = HttpClient4Collector.instance.harvest();
        Map<String, Object> row = only(data.get("exception"));
        assertEquals("java.net.ConnectException", row.get("exceptionType"));
        assertEquals("NONE", row.get("clauseType"));
        row = only(data.get("invocation"));
        assertEquals(1, row.get("invokeCount"));
        assertEquals(1, row.get("errorCount"));
        // lastError begins with the exception's toString form, class name then message.
        assertTrue((String) row.get("lastError"), ((String) row.get("lastError")).startsWith("java.net.ConnectException: refused"));
        assertEquals(1, only(data.get("hostInvocation")).get("errorCount"));
    }

    @Test
    public void statusCodeRowsLeaveOut200AndTheQueryUnlessAsked() {
        HttpClient4Collector.onStatusCode("http://h:1/a?x=1", 404);
        HttpClient4Collector.onStatusCode("http://h:1/a?x=2", 404);
        HttpClient4Collector.onStatusCode("http://h:1/a", 200);
        HttpClient4Collector.onStatusCode("http://h:1/a", 503);
        List<Map<String, Object>> rows = HttpClient4Collector.instance.harvest().get("statusCode");
        assertEquals(2, rows.size());
        for (Map<String, Object> row : rows) {
            assertEquals("http://h:1/a", row.get("url"));
            assertEquals("404".equals(row.get("code")) ? 2L : 1L, row.get("count"));
        }

        // Setting httpClientNot200CodeUrlWithParams to true keeps the query in status-code URLs.
        Properties props = new Properties();
        props.setProperty("httpClientNot200CodeUrlWithParams", "true");
        ConfigManager.init(null, props, null, null);
        HttpClient4Collector.onStatusCode("http://h:1/a?x=1", 404);
        assertEquals("http://h:1/a?x=1", only(HttpClient4Collector.instance.harvest().get("statusCode")).get("url"));
    }

    @Test
    public void patternsMatchThePathOfTheUrl() {
        // Only the path is used for matching: the query and the scheme and host are dropped. A URL
        // with no path comes back unchanged, and a bare path just loses its query.
        assertEquals("/a/b", HttpClientHelper.resolveUri4Match("https://h:1/a/b?x=1"));
        assertEquals("/a", HttpClientHelper.resolveUri4Match("/a?x=1"));
        assertEquals("http://h:1", HttpClientHelper.resolveUri4Match("http://h:1"));
        Properties props = new Properties();
        // With httpClientMatchFullUrl set, only the query is dropped.
        props.setProperty("httpClientMatchFullUrl", "true");
        ConfigManager.init(null, props, null, null);
        assertEquals("http://h:1/a", HttpClientHelper.resolveUri4Match("http://h:1/a?x=1"));
    }
}
