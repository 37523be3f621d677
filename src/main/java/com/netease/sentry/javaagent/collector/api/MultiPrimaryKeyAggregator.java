package com.netease.sentry.javaagent.collector.api;

import java.util.Arrays;

/**
 * Keyed by a fixed number of string parts. Rows past the limit share the value under the default
 * key, whose every part is DEFAULT_KEY.
 */
public abstract class MultiPrimaryKeyAggregator<V> extends AbstractPrimaryKeyValueAggregator<PrimaryKey, V> {

    protected abstract int primaryKeyLength();

    @Override
    protected PrimaryKey defaultKey() {
        String[] keys = new String[primaryKeyLength()];
        Arrays.fill(keys, DEFAULT_KEY);
        return new PrimaryKey(keys);
    }

    protected V getValue(String... keys) {
        return getValue(new PrimaryKey(keys));
    }
}
