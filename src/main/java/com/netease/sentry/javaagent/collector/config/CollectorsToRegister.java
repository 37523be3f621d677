/*
 * Keeps an insertion-ordered, duplicate-free set of collector names, seeded with three defaults,
 * and renders it as a comma-separated string. Both methods synchronize on the class, so
 * registering and rendering never interleave over the shared set.
 */
package com.netease.sentry.javaagent.collector.config;

import java.util.LinkedHashSet;

/**
 * collectors to register
 *
 */
public class CollectorsToRegister {
    private static final LinkedHashSet<String> COLLECTOR_LIST;
    
    static {
        COLLECTOR_LIST = new LinkedHashSet<>();
        COLLECTOR_LIST.add("JVMInfo");
        COLLECTOR_LIST.add("JVM");
        COLLECTOR_LIST.add("Exception");
    }
    
    public static synchronized void register(String collector) {
        // Null or empty names are ignored; adding a name already present keeps its original
        // position.
        if (collector == null || collector.length() == 0) {
            return;
        }
        COLLECTOR_LIST.add(collector);
    }
    
    /**
     * With only the defaults this yields "JVMInfo,JVM,Exception", because a comma goes before
     * every name except the first.
     */
    public static synchronized String getCollectorString() {
        StringBuilder sb = new StringBuilder();
        boolean isfirst = true;
        for (String s : COLLECTOR_LIST) {
            if (isfirst) {
                isfirst = false;
            } else {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
