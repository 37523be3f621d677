package com.netease.sentry.javaagent.trace;

/**
 * Identity of one trace: the global id and the path of the node that the trace continues from
 * ("0" for a new trace).
 */
public class TraceId {
    public static final String classFullName = TraceId.class.getName();

    private final String id;
    private final String path;

    public TraceId(String id, String path) {
        this.id = id;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
