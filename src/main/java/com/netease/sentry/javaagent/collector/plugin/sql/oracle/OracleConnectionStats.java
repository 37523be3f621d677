/*
 * Accumulates per-connection call counts, total time, errors, a six-bucket millisecond latency
 * histogram and the SQL of the slowest call. The generated statement code updates these and
 * harvest drains them.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class OracleConnectionStats {
    private AtomicInteger invokeCount=new AtomicInteger(0);
    /**
     * Measured in nanoseconds; harvest converts the total to milliseconds.
     */
    public AtomicLong nanoTototal =new AtomicLong(0);
    private AtomicInteger errorCount=new AtomicInteger(0);

    /**
     * Buckets are measured in whole milliseconds: [0,10), [10,100), [100,200), [200,1000),
     * [1000,10000) and 10000 or more.
     */
    public AtomicInteger ms0_10=new AtomicInteger(0);
    public AtomicInteger ms10_100=new AtomicInteger(0);
    public AtomicInteger ms100_200=new AtomicInteger(0);
    public AtomicInteger ms200_1000=new AtomicInteger(0);
    public AtomicInteger s1_10=new AtomicInteger(0);
    public AtomicInteger s10_n=new AtomicInteger(0);

    private AtomicInteger maxTime=new AtomicInteger(0);
    private AtomicReference<String> slowestSql=new AtomicReference<String>();

    public void onThrowable(Throwable t) {
        errorCount.incrementAndGet();
    }

    /**
     * timeUsed in nanoseconds is truncated to whole milliseconds; for example, 15,700,000 ns
     * becomes 15 ms and falls in ms10_100. Calls are counted here from finally, so failed calls
     * are counted too.
     */
    public void onFinally(long timeUsed, String sql) {
        invokeCount.incrementAndGet();
        nanoTototal.addAndGet(timeUsed);
        int time = (int)(timeUsed/(1000*1000));
        // The lock keeps maxTime and slowestSql consistent with each other and with harvest, which
        // reads and clears the pair under the same lock; slowestSql changes only when setMaxValue
        // reports success.
        synchronized (this) {
            boolean success = ConcurrentUtil.setMaxValue(maxTime,time);
            if(success){
                slowestSql.set(sql);
            }
        }
        if (time < 10) {
            ms0_10.incrementAndGet();
        } else if (time < 100) {
            ms10_100.incrementAndGet();
        } else if (time < 200) {
            ms100_200.incrementAndGet();
        } else if (time < 1000) {
            ms200_1000.incrementAndGet();
        } else if (time < 10000) {
            s1_10.incrementAndGet();
        } else {
            s10_n.incrementAndGet();
        }
    }

    /**
     * Each counter is read and zeroed on its own, except maxTime and slowestSql, which are taken
     * together under this object's lock. totalTime is converted from nanoseconds to milliseconds.
     */
    public Map<String,Object> harvest() {
        Map<String,Object> csv = new HashMap<String,Object>();
        csv.put("invokeCount", invokeCount.getAndSet(0));
        csv.put("totalTime", (int)(nanoTototal.getAndSet(0)/(1000*1000)));
        csv.put("errorCount", errorCount.getAndSet(0));
        synchronized (this) {
            csv.put("maxTime",maxTime.getAndSet(0));
            csv.put("slowestSql",slowestSql.getAndSet(null));
        }
        csv.put("ms0_10",ms0_10.getAndSet(0));
        csv.put("ms10_100",ms10_100.getAndSet(0));
        csv.put("ms100_200",ms100_200.getAndSet(0));
        csv.put("ms200_1000",ms200_1000.getAndSet(0));
        csv.put("s1_10",s1_10.getAndSet(0));
        csv.put("s10_n",s10_n.getAndSet(0));

        return csv;
    }

}
