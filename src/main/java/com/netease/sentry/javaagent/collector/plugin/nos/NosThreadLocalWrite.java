package com.netease.sentry.javaagent.collector.plugin.nos;

/**
 * Holds the stats of the current thread's putObject/uploadPart call, so StatisticalStream can
 * count the uploaded bytes. onWriteFinally clears it.
 */
public class NosThreadLocalWrite {
    private static ThreadLocal<NosStats> statsLocal = new ThreadLocal<NosStats>();

    public static void setStats(NosStats stats) {
        statsLocal.set(stats);
    }

    public static NosStats getStats() {
        return statsLocal.get();
    }

    public static void clear() {
        statsLocal.remove();
    }
}
