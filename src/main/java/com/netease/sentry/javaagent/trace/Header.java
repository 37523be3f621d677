package com.netease.sentry.javaagent.trace;

/**
 * Keys that carry a trace between processes, as HTTP request headers and as Dubbo attachments.
 * toString() gives the key on the wire.
 */
public enum Header {
    TRACE_ID("sentry-trace-id"),
    PATH_ID("sentry-trace-path");

    private final String key;

    Header(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
