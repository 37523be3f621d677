/*
 * Matches a non-null string that contains the token anywhere; a null input never matches.
 */
package com.netease.sentry.javaagent.collector.util.matcher;

public class StringContainsMatcher extends StringMatcher {
    public StringContainsMatcher(String token) {
        super(token);
    }

    @Override
    public boolean match(String string) {
        return string != null && string.contains(this.getToken());
    }
}
