package com.netease.sentry.javaagent.collector.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A URL pattern with its success status codes (default 200-399), its rate of new traces per
 * second for requests that bring no trace id (-1 every request, 0 none), and the time in ms under
 * which a finished trace is not written.
 */
public class UrlIncludePattern extends AbstractUrlIncludePattern {

    public static String fullClassName = UrlIncludePattern.class.getName();

    private final List<int[]> succCodeRanges = new ArrayList<int[]>();
    private final DubboProviderRateLimiter traceRateLimiter;
    private final long thresholdTimeMiss;

    public UrlIncludePattern(String url, String succCodes, String traceRate, String traceThresholdTimeMiss) {
        super(url, succCodes, traceRate, traceThresholdTimeMiss);
        for (String range : (succCodes == null ? "200-399" : succCodes).split("\\|")) {
            String[] bounds = range.trim().split("-");
            int low = Integer.parseInt(bounds[0].trim());
            succCodeRanges.add(new int[]{low, bounds.length > 1 ? Integer.parseInt(bounds[1].trim()) : low});
        }
        traceRateLimiter = new DubboProviderRateLimiter(traceRate == null ? -1 : Double.parseDouble(traceRate));
        thresholdTimeMiss = traceThresholdTimeMiss == null ? 0 : Long.parseLong(traceThresholdTimeMiss);
    }

    public boolean isSuccCode(int code) {
        for (int[] range : succCodeRanges) {
            if (code >= range[0] && code <= range[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A request that brings a trace id always continues it; others start one as the rate allows.
     */
    public boolean traceEnable(boolean hasIncomingTraceId) {
        return hasIncomingTraceId || traceRateLimiter.traceEnable();
    }

    public long getTraceThresholdTimeMiss() {
        return thresholdTimeMiss;
    }
}
