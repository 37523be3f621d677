package com.netease.sentry.javaagent.collector.plugin.dt;

import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Counts every occurrence but keeps only the first message and stack trace seen in each
 * interval.
 */
public class ExceptionValue {
    private AtomicInteger count = new AtomicInteger(0);
    private AtomicReference<String> message = new AtomicReference<String>();
    private AtomicReference<String> stackTrace = new AtomicReference<String>();

    public void onThrowable(Throwable t) {
        count.incrementAndGet();
        if (message.get() == null) {
            message.set(t.getMessage());
        }
        if (stackTrace.get() == null) {
            stackTrace.set(ExceptionUtil.getThrowableStackTrace(t));
        }
    }

    /**
     * Null when nothing was recorded since the last harvest; otherwise a new map with count,
     * message and stackTrace, and the value starts over.
     */
    public Map<String, Object> harvest() {
        int c = count.getAndSet(0);
        if (c > 0) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("count", c);
            map.put("message", message.getAndSet(null));
            map.put("stackTrace", stackTrace.getAndSet(null));
            return map;
        }
        return null;
    }
}
