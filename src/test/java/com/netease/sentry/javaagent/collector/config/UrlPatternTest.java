/*
 * Builds UrlPattern from comma-separated entries with options after ';' and checks wildcard
 * matching, action parameters, success codes, the trace rate and the traceMiss threshold.
 */
package com.netease.sentry.javaagent.collector.config;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UrlPatternTest {

    @Test
    public void oneStarStaysInItsSegmentTwoStarsSpanSegmentsAndTheFirstMatchWins() {
        UrlPattern p = new UrlPattern(" /user/*/info , /user/** ,/static/*.js", "UTF-8");
        assertEquals("/user/*/info", p.matchedUrl("/user/7/info").targetUrl);
        assertEquals("/user/**", p.matchedUrl("/user/7/8/info").targetUrl);
        assertEquals("/user/**", p.matchedUrl("/user/").targetUrl);
        assertEquals("/static/*.js", p.matchedUrl("/static/a.js").targetUrl);
        // A single * does not cross a '/', so a.js one folder deeper fails.
        assertNull(p.matchedUrl("/static/a/b.js"));
        assertNull("no prefix match", p.matchedUrl("/users/7"));
        // The '.' in the pattern is literal, so an X in its place fails.
        assertNull("regex characters are literal", p.matchedUrl("/static/aXjs"));
    }

    @Test
    public void anActionParameterExtendsTheTargetUrlWithItsFirstValue() {
        // ?method names the action parameter; the second argument is the charset reported as cs.
        UrlPattern p = new UrlPattern("/order.do?method,/plain.do", "GBK");
        MatchResult r = p.matchedUrl("/order.do");
        assertTrue(r.hasAction());
        assertEquals("GBK", r.cs);
        Map<String, String[]> params = new HashMap<>();
        params.put("method", new String[]{"list", "add"});
        // Only the first of several values is used; an empty map or an empty value array leaves
        // the URL unchanged.
        assertEquals("/order.do?method=list", r.transform(params));
        assertEquals("/order.do", r.transform(Collections.<String, String[]>emptyMap()));
        assertEquals("/order.do", r.transform(Collections.singletonMap("method", new String[0])));
        // The query-parameter form takes the first element of the deque, and null gives the plain
        // URL.
        assertEquals("/order.do?method=add",
                r.transformQueryParameters(Collections.singletonMap("method", new ArrayDeque<>(Arrays.asList("add", "x")))));
        assertEquals("/order.do", r.transformQueryParameters(null));
        assertFalse(p.matchedUrl("/plain.do").hasAction());
    }

    @Test
    public void successCodesAreRangesAndSingleCodesDefaulting200To399() {
        // '|' separates codes and '-' gives an inclusive range, so 200 to 299 and 404 succeed
        // while 302, 403 and 500 do not.
        UrlIncludePattern codes = new UrlPattern("/a;codes=200-299|404", "UTF-8").matchedUrl("/a").getUrlIncludePattern();
        assertTrue(codes.isSuccCode(200) && codes.isSuccCode(299) && codes.isSuccCode(404));
        assertFalse(codes.isSuccCode(302) || codes.isSuccCode(403) || codes.isSuccCode(500));
        // Without a codes option, 200 to 399 inclusive count as success.
        UrlIncludePattern dflt = new UrlPattern("/a", "UTF-8").matchedUrl("/a").getUrlIncludePattern();
        assertTrue(dflt.isSuccCode(200) && dflt.isSuccCode(399));
        assertFalse(dflt.isSuccCode(199) || dflt.isSuccCode(400));
    }

    @Test
    public void traceRateDecidesNewTracesOnlyAndTraceMissIsTheThreshold() {
        // trace=0 refuses every new trace but still continues an incoming one; traceMiss=50
        // becomes the threshold of 50.
        UrlIncludePattern none = new UrlPattern("/a;trace=0;traceMiss=50", "UTF-8").matchedUrl("/a").getUrlIncludePattern();
        assertFalse(none.traceEnable(false));
        assertTrue("an incoming trace is always continued", none.traceEnable(true));
        assertEquals(50, none.getTraceThresholdTimeMiss());
        UrlIncludePattern all = new UrlPattern("/a", "UTF-8").matchedUrl("/a").getUrlIncludePattern();
        // Called twice, so the default rate refuses neither the first nor a second new trace;
        // without traceMiss the threshold is 0.
        assertTrue(all.traceEnable(false) && all.traceEnable(false));
        assertEquals(0, all.getTraceThresholdTimeMiss());
    }
}
