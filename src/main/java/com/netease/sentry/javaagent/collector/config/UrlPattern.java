package com.netease.sentry.javaagent.collector.config;

import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The URL patterns of a setting, tried in order. The setting lists patterns separated by ",";
 * each is a path with optional "?actionParameter" and optional ";codes=200-299|404",
 * ";trace=rate" and ";traceMiss=ms" parts, e.g. "/user/*;codes=200-299,/order.do?method".
 */
public class UrlPattern {
    private final List<UrlIncludePattern> patterns = new ArrayList<UrlIncludePattern>();
    private final List<String> actions = new ArrayList<String>();
    private final String charset;

    public UrlPattern(String setting, String charset) {
        this.charset = charset;
        for (String item : StringUtils.splitToList(setting, ",", true)) {
            String[] parts = item.split(";");
            String url = parts[0].trim();
            String action = null;
            int q = url.indexOf('?');
            if (q >= 0) {
                action = url.substring(q + 1);
                url = url.substring(0, q);
            }
            String codes = null;
            String trace = null;
            String traceMiss = null;
            for (int i = 1; i < parts.length; i++) {
                String[] kv = parts[i].split("=", 2);
                String key = kv[0].trim();
                String value = kv.length > 1 ? kv[1].trim() : null;
                if ("codes".equals(key)) {
                    codes = value;
                } else if ("trace".equals(key)) {
                    trace = value;
                } else if ("traceMiss".equals(key)) {
                    traceMiss = value;
                }
            }
            patterns.add(new UrlIncludePattern(url, codes, trace, traceMiss));
            actions.add(action);
        }
    }

    /**
     * The first pattern matching the URL, or null when none does.
     */
    public MatchResult matchedUrl(String url) {
        for (int i = 0; i < patterns.size(); i++) {
            UrlIncludePattern p = patterns.get(i);
            if (p.matches(url)) {
                return new MatchResult(p.getUrl(), actions.get(i), charset, p);
            }
        }
        return null;
    }
}
