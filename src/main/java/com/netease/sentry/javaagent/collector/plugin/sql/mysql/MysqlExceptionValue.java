/*
 * Counts the exceptions for one key and keeps one sample per period, the first message, stack
 * trace text and SQL stored since the last harvest.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MysqlExceptionValue {
    private AtomicInteger count = new AtomicInteger(0);
    private AtomicReference<String> message = new AtomicReference<String>();
    private AtomicReference<String> stackTrace = new AtomicReference<String>();
    private AtomicReference<String> sql = new AtomicReference<String>();

    public void onThrowable(Throwable t,String sql){
        count.incrementAndGet();
        // Each sample field is filled only while empty, so later exceptions in the same period add
        // to the count without replacing the sample.
        if(message.get()==null){
            message.set(t.getMessage());
        }
        if(stackTrace.get()==null){
            // The stack text is built only when none is stored yet, which avoids formatting traces
            // for repeats.
            String stackText = ExceptionUtil.getThrowableStackTrace(t);
            stackTrace.set(stackText);
        }
        if(this.sql.get()==null){
            this.sql.set(sql);
        }
    }

    public Map<String,Object> harvest(){
        // The count is drained first; zero means nothing happened this period and yields null with
        // the samples untouched.
        int c = count.getAndSet(0);
        if(c>0){
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("count", c);
            // The samples are cleared with the count, so the next period captures a fresh first
            // occurrence.
            String m = message.getAndSet(null);
            if(m!=null)
                map.put("message", m);
            String st = stackTrace.getAndSet(null);
            if(st!=null)
                map.put("stackTrace", st);
            String sqlstring = sql.getAndSet(null);
            if(sqlstring!=null)
                map.put("sql", sqlstring);
            return map;
        }
        return null;
    }
}
