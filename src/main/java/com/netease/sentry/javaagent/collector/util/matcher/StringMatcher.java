package com.netease.sentry.javaagent.collector.util.matcher;

/**
 * Match a string.
 */
public abstract class StringMatcher {
    private String token;

    public abstract boolean match(String string);

    public String getToken() {
        return this.token;
    }

    public StringMatcher(String token) {
        this.token = token;
    }

    /**
     * The token stays null here, which the subclasses do not guard against.
     */
    public StringMatcher() {
    }
}
