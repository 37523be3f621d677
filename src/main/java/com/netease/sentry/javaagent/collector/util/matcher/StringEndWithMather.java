/*
 * Matches a non-null string ending with the token; a null input never matches.
 */
package com.netease.sentry.javaagent.collector.util.matcher;

public class StringEndWithMather extends StringMatcher {
    public StringEndWithMather(String token) {
        super(token);
    }

    @Override
    public boolean match(String string) {
        return string != null && string.endsWith(this.getToken());
    }
}
