package com.netease.sentry.javaagent.collector.config;

import java.util.Deque;
import java.util.Map;

/**
 * A URL matched by a UrlPattern. targetUrl is the pattern the URL is counted under; with an
 * action parameter, the value of that request parameter is added to it.
 */
public class MatchResult {
    public String targetUrl;
    /**
     * The charset request parameters are decoded with.
     */
    public String cs;
    private final String action;
    private final UrlIncludePattern urlIncludePattern;

    public MatchResult(String targetUrl, String action, String cs, UrlIncludePattern urlIncludePattern) {
        this.targetUrl = targetUrl;
        this.action = action;
        this.cs = cs;
        this.urlIncludePattern = urlIncludePattern;
    }

    public boolean hasAction() {
        return action != null;
    }

    /**
     * For servlet parameters: "/order.do" with action "method" and method=list gives
     * "/order.do?method=list"; without that parameter, the target URL alone.
     */
    public String transform(Map<String, String[]> parameters) {
        String[] values = parameters == null ? null : parameters.get(action);
        return withAction(values == null || values.length == 0 ? null : values[0]);
    }

    /**
     * The same for Undertow query parameters.
     */
    public String transformQueryParameters(Map<String, Deque<String>> parameters) {
        Deque<String> values = parameters == null ? null : parameters.get(action);
        return withAction(values == null ? null : values.peekFirst());
    }

    private String withAction(String value) {
        return value == null ? targetUrl : targetUrl + "?" + action + "=" + value;
    }

    public UrlIncludePattern getUrlIncludePattern() {
        return urlIncludePattern;
    }
}
