package com.netease.sentry.javaagent.trace;

/**
 * Cluster-level trace switch, as TraceBaseInfo reports it. Nothing in the agent or in the master's
 * answers carries a cluster setting for it, so the cluster never vetoes tracing and the
 * application switch (ConfigManager.trace) alone decides.
 */
public class TraceConfig {

    public static boolean clusterTraceEnale() {
        return true;
    }
}
