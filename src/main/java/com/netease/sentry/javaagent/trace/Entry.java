package com.netease.sentry.javaagent.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a trace's call tree. A child's path is its parent's path plus "." and its number
 * among the parent's children, e.g. "0.2.1"; the path is handed to the next process, whose root
 * then continues the numbering from there.
 */
public class Entry {
    public static final String classFullName = Entry.class.getName();

    private final String traceId;
    private final String path;
    private final String resource;
    private final String type;
    private final Entry parent;
    private final long startTime = System.currentTimeMillis();
    private volatile long endTime;
    private volatile boolean released;
    private int childSeq;
    private List<Entry> children;
    private Throwable throwable;
    private String msg;
    private Map attachment;
    private long traceThresholdTimeMiss;

    Entry(String traceId, String path, String resource, String type, Entry parent) {
        this.traceId = traceId;
        this.path = path;
        this.resource = resource;
        this.type = type;
        this.parent = parent;
    }

    /**
     * A child that is not attached is still numbered and can be released, but is left out of the
     * tree (the trace is over its size limit).
     */
    Entry newChild(String resource, String type, boolean attach) {
        Entry child = new Entry(traceId, path + "." + (++childSeq), resource, type, this);
        if (attach) {
            if (children == null) {
                children = new ArrayList<Entry>();
            }
            children.add(child);
        }
        return child;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Ends this entry; if it is the thread's current entry, its parent becomes current again.
     */
    public void release() {
        if (released) {
            return;
        }
        endTime = System.currentTimeMillis();
        released = true;
        Profiler.onRelease(this);
    }

    public void setAttachment(Map attachment) {
        this.attachment = attachment;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void appendtMsg(String msg) {
        this.msg = this.msg == null ? msg : this.msg + msg;
    }

    public String getPath() {
        return path;
    }

    /**
     * Trees whose root took less than this many milliseconds are dropped.
     */
    public void setTraceThresholdTimeMiss(long traceThresholdTimeMiss) {
        this.traceThresholdTimeMiss = traceThresholdTimeMiss;
    }

    long getTraceThresholdTimeMiss() {
        return traceThresholdTimeMiss;
    }

    Entry getParent() {
        return parent;
    }

    long getDuration() {
        return released ? endTime - startTime : -1L;
    }

    /**
     * The subtree as nested maps for the trace log; duration is -1 for an entry never released.
     */
    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("path", path);
        m.put("resource", resource);
        m.put("type", type);
        m.put("start", startTime);
        m.put("duration", getDuration());
        if (msg != null) {
            m.put("msg", msg);
        }
        if (throwable != null) {
            m.put("error", throwable.toString());
        }
        if (attachment != null) {
            m.put("attachment", new LinkedHashMap<Object, Object>(attachment));
        }
        if (children != null) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(children.size());
            for (Entry child : children) {
                list.add(child.toMap());
            }
            m.put("children", list);
        }
        return m;
    }

    String getTraceId() {
        return traceId;
    }
}
