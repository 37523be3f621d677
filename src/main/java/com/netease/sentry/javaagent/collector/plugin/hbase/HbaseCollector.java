/*
 * Static entry point for the HBase plugin. It owns the three aggregators and a singleton
 * collector, and registers the aggregators with that singleton when the class initializes.
 */
package com.netease.sentry.javaagent.collector.plugin.hbase;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.util.StringUtils;

public class HbaseCollector extends Collector{

    private static HbaseTableAggregator tableAggregator = new HbaseTableAggregator();
    private static HServerAggregator hServerAggregator = new HServerAggregator();
    private static HbaseInfoAggregator hbaseInfoAggregator = new HbaseInfoAggregator();
    public static HbaseCollector hbaseCollector = new HbaseCollector();

    static{
        hbaseCollector.addModelAggregator(tableAggregator);
        hbaseCollector.addModelAggregator(hServerAggregator);
        hbaseCollector.addModelAggregator(hbaseInfoAggregator);
    }

    @Override
    public String getCollectorName() {
        return "hbase";
    }

    public static TableStats onTableStart(String tableName){
        return tableAggregator.onStart(tableName);
    }

    public static ServerStats onServerStart(String serverHostName){
        return hServerAggregator.onStart(serverHostName);
    }

    public static boolean isEnabled() {
        // The injected scanner code calls this on every next() to choose between timing and plain
        // delegation.
        return hbaseCollector.isEnable();
    }

    public static void setClientVersion(String version){
        // Blank versions are ignored, so an earlier recorded version is not overwritten by an
        // empty one.
        if(!StringUtils.isBlank(version)){
            hbaseInfoAggregator.setHbaseClientVersion(version);
        }
    }

}
