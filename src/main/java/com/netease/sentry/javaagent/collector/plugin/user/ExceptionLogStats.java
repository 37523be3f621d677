/*
 * Counts log events for one key and keeps one sample message and stack trace. onLog updates these
 * values, and harvestAndReset drains them into a map and clears them for the next period.
 */
package com.netease.sentry.javaagent.collector.plugin.user;

import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 统计用户异常日志的类
 */
public class ExceptionLogStats {

    private AtomicInteger count = new AtomicInteger(0);
    private AtomicReference<String> message = new AtomicReference<>();
    private AtomicReference<String> stackTrace = new AtomicReference<>();

    /**
     * 处理一条日志
     *
     * @param m String消息
     * @param th 异常Throwable
     */
    public void onLog(Object m, Throwable th) {
        // Every call is counted, but the sample is captured only while message is still null. For
        // example, onLog("a", null) then onLog("b", ex) gives count 2, message "a" and no stack
        // trace.
        count.getAndIncrement();
        if (message.get() == null) {
            String msg = null;
            // Without message text, this falls back to the throwable's message. If that is also
            // null, message stays null and a later call can still fill the sample.
            if (m == null) {
                if (th != null) {
                    msg = th.getMessage();
                }
            } else {
                msg = m.toString();
            }
            message.set(msg);
            if (th != null) {
                stackTrace.set(ExceptionUtil.getThrowableStackTrace(th));
            }
        }
    }

    /**
     * 获取此类数据，并重置
     */
    public Map<String, Object> harvestAndReset() {
        int c = count.getAndSet(0);
        // Zero means nothing was logged since the last harvest, and null tells the aggregator to
        // skip the row.
        if (c <= 0) {
            return null;
        }
        Map<String, Object> v =  new HashMap<>();
        v.put("count", c);
        v.put("message", message.getAndSet(null));
        v.put("stackTrace", stackTrace.getAndSet(null));
        return v;
    }

}
