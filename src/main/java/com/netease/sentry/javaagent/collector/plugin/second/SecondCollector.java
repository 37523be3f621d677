/*
 * Exposes one shared collector named "secondMonitorCollector" whose static initializer registers a
 * SecondAgg, so calls to fullCountIncrement feed the count that this aggregator later reports.
 */
package com.netease.sentry.javaagent.collector.plugin.second;

import com.netease.sentry.javaagent.collector.api.Collector;

public class SecondCollector extends Collector {

    public static SecondCollector collector = new SecondCollector();

    private static SecondAgg secondAgg = new SecondAgg();
    static {
        collector.addModelAggregator(secondAgg);
    }

    public static void fullCountIncrement(){
        secondAgg.incrementCount();
    }

    @Override
    public String getCollectorName() {
        return "secondMonitorCollector";
    }
}
