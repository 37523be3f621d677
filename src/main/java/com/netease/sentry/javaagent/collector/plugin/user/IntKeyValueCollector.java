/*
 * Creates the single collector that owns the shared IntKeyValueAggregator and registers its name
 * during class initialization. It also exposes a static entry point that feeds single-key values
 * into that aggregator.
 */
package com.netease.sentry.javaagent.collector.plugin.user;

import com.netease.sentry.javaagent.collector.ColectorNames;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;

/**
 * 用于统计用户指标中用户自己set值的Collector，
 * 用户指标中数字型的值统计
 */
public class IntKeyValueCollector extends Collector {

    /**
     * Must come before the static block, which passes it to addModelAggregator.
     */
    public static IntKeyValueAggregator intKeyValueAggregator = new IntKeyValueAggregator();
    /**
     * 静态初始化注册此Collector
     */
    public static IntKeyValueCollector instance;

    static {
        instance = new IntKeyValueCollector();
        instance.addModelAggregator(intKeyValueAggregator);
        CollectorsToRegister.register(instance.getCollectorName());
    }

    private IntKeyValueCollector() {
    }

    @Override
    public String getCollectorName() {

        return ColectorNames.COLLECTOR_INT_KEY_VALUE;
    }

    /**
     * The primitive long is boxed into the aggregator's Long parameter, so the value reaching it
     * is never null.
     */
    public static void onIntegerKey1Value1Stats(String key, long value) {
        intKeyValueAggregator.onValue(key, value);
    }


}
