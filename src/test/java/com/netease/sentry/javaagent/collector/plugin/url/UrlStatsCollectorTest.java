package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.MatchResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The calls the woven container code makes, in its order, and the rows they give.
 */
public class UrlStatsCollectorTest {

    @Before
    public void enable() {
        settings("urlPattern", "/a/*;codes=200,/o.do?m");
        UrlStatsCollector.instance.setEnable(true);
        UrlStatsCollector.instance.harvest();
    }

    @After
    public void defaults() {
        UrlStatsCollector.instance.setEnable(false);
        settings();
    }

    private static void settings(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        // Only the properties are passed; with no pairs, the empty Properties brings back the
        // defaults for the keys used here.
        ConfigManager.init(null, p, null, null);
    }

    /**
     * One request as Helper's code makes it: onStart with the target and its pattern when the URI
     * matched, else the bare onStart; the thrown exception, if any; then onFinally.
     */
    private static void request(String uri, String action, int status, Throwable thrown) {
        MatchResult r = UrlStatsCollector.onMatch(uri);
        if (r != null) {
            // With an action, the m parameter's value goes into the target, so /o.do with m=list
            // becomes /o.do?m=list, the url its rows are keyed by.
            String target = action == null ? r.targetUrl : r.transform(java.util.Collections.singletonMap("m", new String[]{action}));
            UrlStatsCollector.onStart(target, "GET", r.getUrlIncludePattern());
            UrlStatsCollector.onStartCollectNativeUrlInfo(uri);
        } else {
            // An unmatched URI still opens a request, so onFinally can report its failure code
            // when all codes are intercepted.
            UrlStatsCollector.onStart();
        }
        if (thrown != null) {
            UrlStatsCollector.onThrowable(thrown);
        }
        UrlStatsCollector.onFinally(uri, status);
    }

    private static Map<String, Object> row(List<Map<String, Object>> rows, String url) {
        for (Map<String, Object> row : rows) {
            if (url.equals(row.get("url"))) {
                return row;
            }
        }
        throw new AssertionError("no " + url + " in " + rows);
    }

    @Test
    public void requestsCountPerTargetUrlAndCodesOutsideThePatternsSuccessCodesAreErrors() {
        request("/a/1", null, 200, null);
        request("/a/2", null, 404, null);
        request("/o.do", "list", 200, null);
        request("/o.do", "list", 302, null);

        Map<String, List<Map<String, Object>>> data = UrlStatsCollector.instance.harvest();
        Map<String, Object> a = row(data.get("url"), "/a/*");
        assertEquals("GET", a.get("method"));
        assertEquals(2, a.get("invokeCount"));
        assertEquals(1, a.get("errorCount"));
        assertEquals(true, a.get("has200"));
        assertEquals(0, a.get("runningCount"));
        Map<String, Object> o = row(data.get("url"), "/o.do?m=list");
        assertEquals(2, o.get("invokeCount"));
        assertEquals("default codes take 302", 0, o.get("errorCount"));
        List<Map<String, Object>> codes = data.get("urlErrorStatusCode");
        assertEquals(1, codes.size());
        assertEquals("404", row(codes, "/a/*").get("code"));
        assertEquals(1, row(codes, "/a/*").get("count"));
        // harvest resets the counts, so a second call with no requests in between has no url rows.
        assertNull("nothing since", UrlStatsCollector.instance.harvest().get("url"));
    }

    @Test
    public void anExceptionLeavingTheContainerCountsOnceAndAsA500UnlessAFailureCodeIsSet() {
        // A 200 with an exception is reported as 500, while the 404 keeps its own code; each
        // request adds one error, giving 2, and lastError holds the first exception's text.
        request("/a/1", null, 200, new IOException("broken"));
        request("/a/2", null, 404, new IOException("missing"));

        Map<String, List<Map<String, Object>>> data = UrlStatsCollector.instance.harvest();
        Map<String, Object> a = row(data.get("url"), "/a/*");
        assertEquals(2, a.get("errorCount"));
        assertTrue(String.valueOf(a.get("lastError")).startsWith("java.io.IOException: broken"));
        List<Map<String, Object>> codes = data.get("urlErrorStatusCode");
        assertEquals(2, codes.size());
        for (Map<String, Object> code : codes) {
            assertEquals(1, code.get("count"));
            assertTrue(code.get("code").equals("500") || code.get("code").equals("404"));
        }
    }

    @Test
    public void unmatchedUrlsGiveFailureCodesOnlyWhenAllAreIntercepted() {
        request("/x", null, 503, null);
        // By default an unmatched URI records nothing, even with a failure code.
        assertNull(UrlStatsCollector.instance.harvest().get("urlErrorStatusCode"));

        settings("urlPattern", "/a/*", "urlAllFailCodeIntercept", "true");
        request("/x", null, 503, null);
        request("/x", null, 200, null);
        request("/y", null, 500, new IllegalStateException());
        Map<String, List<Map<String, Object>>> data = UrlStatsCollector.instance.harvest();
        assertNull(data.get("url"));
        assertEquals(2, data.get("urlErrorStatusCode").size());
        assertEquals("503", row(data.get("urlErrorStatusCode"), "/x").get("code"));
        assertEquals("500", row(data.get("urlErrorStatusCode"), "/y").get("code"));
    }

    @Test
    public void aDisabledCollectorMatchesNothingAndAnEndWithoutStartIsHarmless() {
        // Runs while still enabled: an onFinally with no onStart before it must not throw or leave
        // a row.
        UrlStatsCollector.onFinally("/a/1", 500);
        UrlStatsCollector.instance.setEnable(false);
        assertNull(UrlStatsCollector.onMatch("/a/1"));
        UrlStatsCollector.onStart("/a/*", "GET", null);
        UrlStatsCollector.onHeaderSizeGot("/a/*", "GET", 10);
        UrlStatsCollector.onFinally("/a/1", 500);
        UrlStatsCollector.instance.setEnable(true);
        // Nothing made while disabled reached the period, so harvest gives an empty map.
        assertTrue(UrlStatsCollector.instance.harvest().isEmpty());
    }

    @Test
    public void headerSizesFallInKilobyteBucketsWithInclusiveUpperBounds() {
        int[] sizes = {1024, 1025, 64 * 1024, 64 * 1024 + 1};
        for (int size : sizes) {
            UrlStatsCollector.onHeaderSizeGot("/a/*", "GET", size);
        }
        Map<String, Object> row = UrlStatsCollector.instance.harvest().get("headerSize").get(0);
        assertEquals(4, row.get("invokeCount"));
        assertEquals(1, row.get("kb0_1"));
        assertEquals(1, row.get("kb1_2"));
        assertEquals(1, row.get("kb32_64"));
        // Upper bounds are inclusive: 1024 stays in 0 to 1 KB, 1025 goes to 1 to 2 KB, 65536 to 32
        // to 64 KB, and 65537 passes the default 64 KB maximum.
        assertEquals("beyond 64 KB with the default maximum", 1, row.get("kb_over_max"));

        settings("maxHttpReqHeaderSizeRangeKb", "128");
        UrlStatsCollector.onHeaderSizeGot("/a/*", "GET", 64 * 1024 + 1);
        UrlStatsCollector.onHeaderSizeGot("/a/*", "GET", 128 * 1024);
        UrlStatsCollector.onHeaderSizeGot("/a/*", "GET", 128 * 1024 + 1);
        row = UrlStatsCollector.instance.harvest().get("headerSize").get(0);
        // With the maximum at 128 KB, 65537 and 131072 fall between 64 KB and the maximum, and
        // only 131073 is over it.
        assertEquals(2, row.get("kb64_max"));
        assertEquals(1, row.get("kb_over_max"));
    }
}
