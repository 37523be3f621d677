/*
 * Keeps one ThreadPoolStat per pool id, keyed by the id as a string, and turns each stat into a
 * report row. A worker thread calls beforeExecute, which fetches the stat and stores it with a
 * start time in thread-locals. It then calls afterExecute, which measures the elapsed milliseconds
 * and records the task. constructItemRow looks up the live pool in ThreadPoolHolder and combines
 * its current gauges with the drained counters. It skips pools that have been collected, as well
 * as idle pools that finished no tasks.
 */
package com.netease.sentry.javaagent.collector.plugin.threadpool;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadPoolStatAggregator extends SinglePrimaryKeyAggregator<ThreadPoolStat> {
    private static final Logger LOG = CollectorLogFactory.getLogger(ThreadPoolStatAggregator.class);
    /**
     * The thread-locals carry state from beforeExecute to afterExecute, which the executor runs on
     * the same worker thread around each task.
     */
    private static final ThreadLocal<ThreadPoolStat> STAT = new ThreadLocal<ThreadPoolStat>();
    private static final ThreadLocal<Long> START_NS = new ThreadLocal<Long>();

    @Override
    protected Map<String, Object> constructItemRow(String poolId, ThreadPoolStat stat) {
        try {
            ThreadPoolExecutor pool = ThreadPoolHolder.get(poolId);
            if (pool == null || stat == null) {
                return null;
            }
            initInvariantStat(pool, stat);
            // An idle pool with no finished tasks yields no row, and since its counters stay at
            // zero, no data is lost.
            if (pool.getActiveCount() == 0 && stat.totalTask.get() == 0) {
                return null;
            }
            Map<String, Object> map = new HashMap<String, Object>(16);
            map.put("poolId", poolId);
            map.put("threadNameSample", stat.threadNameSample.get());
            // getAndSet drains each counter, so a row covers only the interval since the previous
            // row; threadNameSample is read but never cleared.
            map.put("totalTask", stat.totalTask.getAndSet(0));
            map.put("totalTime", stat.totalTime.getAndSet(0L));
            map.put("errorTask", stat.errorTask.getAndSet(0));
            map.put("lastError", stat.lastError.getAndSet(null));
            map.put("poolSize", pool.getPoolSize());
            map.put("activeCount", pool.getActiveCount());
            map.put("corePoolSize", pool.getCorePoolSize());
            map.put("maxPoolSize", pool.getMaximumPoolSize());
            map.put("largestPoolSize", pool.getLargestPoolSize());
            map.put("rejectPolicy", stat.rejectPolicy);
            map.put("workQueue", stat.workQueue);
            map.put("remainingCapacity", pool.getQueue().remainingCapacity());
            return map;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "fail to get threadPool stat :", e);
            return null;
        }
    }

    private void initInvariantStat(ThreadPoolExecutor pool, ThreadPoolStat stat) {
        // A non-null rejectPolicy serves as the flag that both names have already been filled.
        if (stat.rejectPolicy == null) {
            stat.rejectPolicy = getClassName(pool.getRejectedExecutionHandler().getClass().getName());
            stat.workQueue = getClassName(pool.getQueue().getClass().getName());
        }
    }

    @Override
    protected Class<ThreadPoolStat> getValueType() {
        return ThreadPoolStat.class;
    }

    @Override
    public String getModelName() {
        return "stat";
    }

    public void beforeExecute(int poolId){
        ThreadPoolStat stat = getValue(String.valueOf(poolId));
        if(stat != null){
            stat.sampleThreadName();
            STAT.set(stat);
        }
        // The start time is set even when no stat was found, and afterExecute then clears it.
        START_NS.set(System.nanoTime());
    }

    public void afterExecute(Throwable e){
        // Without a start time (a subclass that skips super.beforeExecute) the task is not
        // counted.
        Long startNs = START_NS.get();
        ThreadPoolStat stat = STAT.get();
        if(stat != null && startNs != null){
            stat.afterExecute(Util.nanoToMs(System.nanoTime() - startNs), e);
        }
        // Removing both thread-locals after every task stops a reused worker thread from carrying
        // one task's stat into the next.
        START_NS.remove();
        STAT.remove();
    }

    private String getClassName(String fullName){
        if(fullName == null){
            return null;
        }
        // Keeps the text after the last dot, so
        // "java.util.concurrent.ThreadPoolExecutor$AbortPolicy" becomes
        // "ThreadPoolExecutor$AbortPolicy".
        String[] split = fullName.split("\\.");
        return split[split.length - 1];
    }
}
