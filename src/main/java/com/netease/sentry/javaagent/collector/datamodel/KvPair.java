package com.netease.sentry.javaagent.collector.datamodel;

/**
 * A key and a value, e.g. host and port of one DDB url. Built from code woven into DBConnection.
 */
public class KvPair {
    private final String key;
    private final String value;

    public KvPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
