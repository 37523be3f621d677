/*
 * Matches a non-null string exactly equal to the token; a null input never matches.
 */
package com.netease.sentry.javaagent.collector.util.matcher;

public class StringEqualsMather extends StringMatcher {
    public StringEqualsMather(String token) {
        super(token);
    }

    @Override
    public boolean match(String string) {
        return string != null && string.equals(this.getToken());
    }
}
