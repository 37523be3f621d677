/*
 * Matches a whole non-null string against the token compiled as a regular expression, so "a.c"
 * matches "abc" but not "xabc".
 */
package com.netease.sentry.javaagent.collector.util.matcher;

import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.regex.Pattern;

public class StringRegexMather extends StringMatcher {
    private Pattern pattern;

    public StringRegexMather(String token) {
        super(token);
        // A blank token leaves the pattern null, and match then returns false for every input.
        if (StringUtils.isNotBlank(token)) {
            this.pattern = Pattern.compile(token);
        }
    }

    @Override
    public boolean match(String string) {
        return string != null && pattern != null && pattern.matcher(string).matches();
    }
}
