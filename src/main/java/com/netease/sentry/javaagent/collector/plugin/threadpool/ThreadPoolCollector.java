/*
 * Wires a single thread-pool statistics aggregator into the collector named "sentryThreadPool". It
 * also exposes static entry points that instrumented ThreadPoolExecutor code calls around each
 * task and forwards them to that aggregator.
 */
package com.netease.sentry.javaagent.collector.plugin.threadpool;

import com.netease.sentry.javaagent.collector.api.Collector;

public class ThreadPoolCollector extends Collector {
    public static final ThreadPoolCollector INSTANCE = new ThreadPoolCollector();
    public static final ThreadPoolStatAggregator AGG =  new ThreadPoolStatAggregator();

    static {
        INSTANCE.addModelAggregator(AGG);
    }

    @Override
    public String getCollectorName() {
        return "sentryThreadPool";
    }

    public static void beforeExecute(int poolId){
        AGG.beforeExecute(poolId);
    }

    public static void afterExecute(Throwable e){
        AGG.afterExecute(e);
    }
}
