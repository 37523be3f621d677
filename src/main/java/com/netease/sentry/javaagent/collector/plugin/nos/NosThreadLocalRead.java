package com.netease.sentry.javaagent.collector.plugin.nos;

/**
 * Holds the stats and start time of the current thread's object read, from getObject (or
 * getObjectContent) until the content stream is closed. onReadFinally clears it.
 */
public class NosThreadLocalRead {
    private static ThreadLocal<NosStats> statsLocal = new ThreadLocal<NosStats>();
    private static ThreadLocal<Long> timeLocal = new ThreadLocal<Long>();

    public static void setStats(NosStats stats) {
        statsLocal.set(stats);
    }

    public static NosStats getStats() {
        return statsLocal.get();
    }

    public static void setTime(Long time) {
        timeLocal.set(time);
    }

    public static Long getTime() {
        return timeLocal.get();
    }

    public static void clear() {
        statsLocal.remove();
        timeLocal.remove();
    }
}
