package com.netease.sentry.javaagent.trace;

/**
 * Cluster-level trace switch, set from the master. Until the master says otherwise the cluster
 * does not veto tracing, so the application switch (ConfigManager.trace) alone decides.
 */
public class TraceConfig {
    private static volatile boolean clusterTraceEnable = true;

    public static boolean clusterTraceEnale() {
        return clusterTraceEnable;
    }

    public static void setClusterTraceEnable(boolean enable) {
        clusterTraceEnable = enable;
    }
}
