/*
 * A key of several strings whose equality, hash and text all come element by element from its
 * array.
 */
package com.netease.sentry.javaagent.collector.api;

import java.util.Arrays;

/**
 * A key made of several string parts, compared part by part.
 */
public class PrimaryKey {
    private final String[] keys;

    public PrimaryKey(String... keys) {
        // Keeps the caller's array rather than a copy, so a later change to it changes equals and
        // hashCode.
        this.keys = keys;
    }

    public String get(int index) {
        return keys[index];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof PrimaryKey && Arrays.equals(keys, ((PrimaryKey) o).keys));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
