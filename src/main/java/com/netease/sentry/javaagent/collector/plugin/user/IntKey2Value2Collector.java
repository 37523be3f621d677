/*
 * Creates the single collector that owns the shared IntKey2Value2Aggregator and registers its name
 * when the class is initialized. The private constructor keeps instance as the only collector.
 */
package com.netease.sentry.javaagent.collector.plugin.user;

import com.netease.sentry.javaagent.collector.ColectorNames;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;

/**
 * 用于统计用户指标中用户自己set值的Collector，
 * 用户指标中数字型的值统计
 *
 */
public class IntKey2Value2Collector extends Collector {

    /**
     * Declared before the static block, so it is already set when addModelAggregator receives it.
     */
    public static IntKey2Value2Aggregator intKey2Value2Aggregator = new IntKey2Value2Aggregator();
    /**
     * 静态初始化注册此Collector
     */
    public static IntKey2Value2Collector instance;

    static {
        instance = new IntKey2Value2Collector();
        instance.addModelAggregator(intKey2Value2Aggregator);
        CollectorsToRegister.register(instance.getCollectorName());
    }

    private IntKey2Value2Collector() {
    }

    @Override
    public String getCollectorName() {

        return ColectorNames.COLLECTOR_INT_KEY2_VALUE2;
    }

}
