package com.netease.sentry.javaagent.collector.config;

/**
 * Matches every URL, with the default success codes.
 */
public class UrlIncludePatternAll extends UrlIncludePattern {

    public UrlIncludePatternAll() {
        super("**", null, null, null);
    }
}
