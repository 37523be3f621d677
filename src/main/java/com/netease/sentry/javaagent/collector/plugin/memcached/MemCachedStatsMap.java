/*
 * Maps addresses to their MemCachedStats for one resource and caps how many addresses get an entry
 * of their own.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached;

import java.util.concurrent.ConcurrentHashMap;

public class MemCachedStatsMap {

    public static MemCachedStats defaultV = new MemCachedStats();

    public static int DEFALUT_MAX_STATS = 200;

    private ConcurrentHashMap<String, MemCachedStats> memcachedMap = new ConcurrentHashMap<String, MemCachedStats>();

    /**
     * Once DEFALUT_MAX_STATS (200) addresses are present, a new address gets the shared static
     * defaultV, which is not in this map. putIfAbsent makes a thread that loses a creation race
     * return the winner's entry, so an address in the map has one entry.
     */
    public MemCachedStats getValue(String ip) {
        MemCachedStats stats = memcachedMap.get(ip);
        if (stats != null) {
            return stats;
        }
        int size = memcachedMap.size();
        if (size >= DEFALUT_MAX_STATS) {
            return defaultV;
        }
        stats = new MemCachedStats();
        MemCachedStats existing = memcachedMap.putIfAbsent(ip, stats);
        if (existing != null) {
            return existing;
        }
        return stats;
    }

    public ConcurrentHashMap<String, MemCachedStats> getMemcachedMap() {
        return memcachedMap;
    }
}
