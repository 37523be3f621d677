package com.netease.sentry.javaagent.trace;

import java.util.Stack;

/**
 * Per-thread trace state: the trace id, the root entry, the current entry and the throwables
 * already recorded. The throwable stack exists whenever a trace id is set; without a trace id
 * enter() returns null, and once the root is released there is no current entry.
 */
public class Profiler {
    public static final String classFullName = Profiler.class.getName();

    /**
     * Entries beyond this count in one trace are still timed and released, but left out of the
     * tree, so a long loop cannot grow it without bound.
     */
    private static final int MAX_ENTRY_COUNT = 1000;

    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<Context>();

    private static class Context {
        final TraceId traceId;
        final Stack<Throwable> stack = new Stack<Throwable>();
        Entry root;
        Entry current;
        int entryCount;

        Context(TraceId traceId) {
            this.traceId = traceId;
        }
    }

    public static TraceId getTraceId() {
        Context ctx = CONTEXT.get();
        return ctx == null ? null : ctx.traceId;
    }

    /**
     * Binds a new trace to the thread, dropping whatever trace it had.
     */
    public static void setTraceId(TraceId traceId) {
        if (traceId == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(new Context(traceId));
        }
    }

    /**
     * Creates the root entry of the trace, on the path the trace id carries ("0" when it has
     * none), and makes it current.
     */
    public static Entry start(String resource, String type, TraceId traceId) {
        if (traceId == null) {
            return null;
        }
        Context ctx = CONTEXT.get();
        if (ctx == null || ctx.traceId != traceId) {
            ctx = new Context(traceId);
            CONTEXT.set(ctx);
        }
        Entry root = new Entry(traceId.getId(), rootPath(traceId), resource, type, null);
        ctx.root = root;
        ctx.current = root;
        ctx.entryCount = 1;
        return root;
    }

    /**
     * Opens a child of the current entry and makes it current; without a current entry the new
     * entry stands alone (and becomes the root if there is none). Null only without a trace.
     */
    public static Entry enter(String resource, String type) {
        Context ctx = CONTEXT.get();
        if (ctx == null) {
            return null;
        }
        Entry entry;
        if (ctx.current == null) {
            entry = new Entry(ctx.traceId.getId(), rootPath(ctx.traceId), resource, type, null);
            if (ctx.root == null) {
                ctx.root = entry;
            }
        } else {
            entry = ctx.current.newChild(resource, type, ++ctx.entryCount <= MAX_ENTRY_COUNT);
        }
        ctx.current = entry;
        return entry;
    }

    /**
     * Closes the current entry; its parent becomes current.
     */
    public static void release() {
        Context ctx = CONTEXT.get();
        if (ctx != null && ctx.current != null) {
            ctx.current.release();
        }
    }

    static void onRelease(Entry entry) {
        Context ctx = CONTEXT.get();
        if (ctx != null && ctx.current == entry) {
            ctx.current = entry.getParent();
        }
    }

    public static Entry getEntry() {
        Context ctx = CONTEXT.get();
        return ctx == null ? null : ctx.root;
    }

    public static Entry getCurrentEntry() {
        Context ctx = CONTEXT.get();
        return ctx == null ? null : ctx.current;
    }

    public static Stack<Throwable> getStackThrowable() {
        Context ctx = CONTEXT.get();
        return ctx == null ? null : ctx.stack;
    }

    public static void cleanAll() {
        CONTEXT.remove();
    }

    private static String rootPath(TraceId traceId) {
        String path = traceId.getPath();
        return path == null || path.trim().length() == 0 ? "0" : path;
    }
}
