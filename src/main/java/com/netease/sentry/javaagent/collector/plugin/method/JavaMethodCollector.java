/*
 * Singleton collector for Java method stats; its static onStart hands each call start to one
 * shared JavaMethodAggregator.
 */
package com.netease.sentry.javaagent.collector.plugin.method;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.util.DoNotChange;

public class JavaMethodCollector extends Collector {
    public static JavaMethodCollector instance = new JavaMethodCollector();


    private JavaMethodCollector() {
    }

    @Override
    public String getCollectorName() {
        return "JavaMethod";
    }

    public static final String collectorName = "JavaMethod";


    @DoNotChange
    public static boolean isEnabled() {
        return instance.isEnable();
    }


    public static JavaMethodAggregator javaMethodAggregator = new JavaMethodAggregator();

    static {
        // Static initializers run in source order, so this runs after instance and
        // javaMethodAggregator are set; moved above either field, it would see null.
        instance.addModelAggregator(javaMethodAggregator);
    }

    public static MethodStatsVo onStart(int resourceId) {
        return javaMethodAggregator.onStart(resourceId);
    }

}
