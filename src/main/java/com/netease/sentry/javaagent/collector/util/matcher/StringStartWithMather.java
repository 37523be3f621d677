/*
 * Matches a non-null string beginning with the token; a null input never matches.
 */
package com.netease.sentry.javaagent.collector.util.matcher;

public class StringStartWithMather extends StringMatcher {
    public StringStartWithMather(String token) {
        super(token);
    }

    @Override
    public boolean match(String string) {
        return string != null && string.startsWith(this.getToken());
    }
}
