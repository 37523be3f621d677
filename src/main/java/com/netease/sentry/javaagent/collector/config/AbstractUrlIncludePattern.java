package com.netease.sentry.javaagent.collector.config;

import java.util.regex.Pattern;

/**
 * One URL pattern of the url settings. In the pattern, "*" stands for any text within one path
 * segment and "**" for any text. The other three values of a pattern are for subclasses, which
 * read them in their constructors.
 */
public abstract class AbstractUrlIncludePattern {
    protected final String url;
    private final Pattern regex;

    public AbstractUrlIncludePattern(String url, String succCodes, String traceRate, String traceThresholdTimeMiss) {
        this.url = url;
        this.regex = url == null ? null : Pattern.compile(toRegex(url));
    }

    private static String toRegex(String url) {
        StringBuilder sb = new StringBuilder();
        for (String part : url.split("\\*\\*", -1)) {
            if (sb.length() > 0) {
                sb.append(".*");
            }
            String[] segments = part.split("\\*", -1);
            for (int i = 0; i < segments.length; i++) {
                if (i > 0) {
                    sb.append("[^/]*");
                }
                sb.append(Pattern.quote(segments[i]));
            }
        }
        return sb.toString();
    }

    public boolean isValid() {
        return regex != null;
    }

    public boolean matches(String url) {
        return regex != null && url != null && regex.matcher(url).matches();
    }

    public String getUrl() {
        return url;
    }
}
