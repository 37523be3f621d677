/*
 * Maps a method name to a StringMatcher subclass and builds it with the match token through its
 * single String constructor. Lookup ignores case, and "contain" and "contains" give the same
 * matcher.
 */
package com.netease.sentry.javaagent.collector.util.matcher;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class StringMatcherFactory {
    private static final Logger LOGGER = CollectorLogFactory.getLogger(StringMatcherFactory.class);
    private static final Map<String, Class<? extends StringMatcher>> MATCHERS = new HashMap<String, Class<? extends StringMatcher>>();
    /**
     * Shared fallback returned for every failed create call; it matches no string.
     */
    private static final StringMatcher UNKNOWN_MATCHER = new StringMatcher("") {
        @Override
        public boolean match(String string) {
            return false;
        }
    };

    static {
        MATCHERS.put("startwith", StringStartWithMather.class);
        MATCHERS.put("endwith", StringEndWithMather.class);
        MATCHERS.put("contain", StringContainsMatcher.class);
        MATCHERS.put("contains", StringContainsMatcher.class);
        MATCHERS.put("equal", StringEqualsMather.class);
        MATCHERS.put("regex", StringRegexMather.class);
    }

    public static StringMatcher create(String method, String match) {
        // The method name must be non-null; it is lowercased first, so "StartWith" finds the
        // startwith matcher.
        Class<? extends StringMatcher> cls = MATCHERS.get(method.toLowerCase());
        if (cls != null) {
            try {
                // A constructor that throws, such as a regex matcher given an invalid pattern, is
                // caught here and also yields the fallback matcher.
                return cls.getConstructor(String.class).newInstance(match);
            } catch (Exception e) {
                LOGGER.severe("Cannot instance StringMatcher with class " + cls.getCanonicalName());
            }
        } else {
            LOGGER.severe("Cannot find StringMatcher class with method " + method);
        }
        return UNKNOWN_MATCHER;
    }
}
