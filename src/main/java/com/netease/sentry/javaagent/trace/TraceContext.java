package com.netease.sentry.javaagent.trace;

import java.util.HashMap;
import java.util.Map;

/**
 * Attributes the application attaches to the trace of the current thread, e.g.
 * TraceContext.getAttributes().put("userId", id). When the root entry is released they are copied
 * onto it, and clean() drops them.
 */
public class TraceContext {
    public static final String classFullName = TraceContext.class.getName();

    private static final ThreadLocal<Map<String, Object>> ATTRIBUTES = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    public static Map<String, Object> getAttributes() {
        return ATTRIBUTES.get();
    }

    public static void clean() {
        ATTRIBUTES.remove();
    }
}
