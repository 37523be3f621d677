/*
 * Holds one shared ExceptionLogAggregator, attaches it to a single collector instance and
 * registers that collector's name in a static initializer, so loading the class is enough to set
 * up collection. The static onError and onFatal methods forward straight to the shared aggregator.
 */
package com.netease.sentry.javaagent.collector.plugin.user;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;

/**
 * 异常日志收集的Collector
 */
public class ExceptionLogCollector extends Collector {

    /**
     * Static initializers run in textual order, so this field is set before the static block hands
     * it to addModelAggregator.
     */
    public static ExceptionLogAggregator exceptionLogAggregator = new ExceptionLogAggregator();
    /**
     * 静态初始化注册此Collector
     */
    public static ExceptionLogCollector instance;

    static {
        instance = new ExceptionLogCollector();
        instance.addModelAggregator(exceptionLogAggregator);
        CollectorsToRegister.register(instance.getCollectorName());
    }

    @Override
    public String getCollectorName() {

        return "ExceptionLog";
    }

    public static void onError(String classname, String method, String message, Throwable t) {
        exceptionLogAggregator.onError(classname, method, message, t);
    }
    public static void onError(String classname, String method, String message) {
        exceptionLogAggregator.onError(classname, method, message);
    }
    public static void onFatal(String classname, String method, String message, Throwable t) {
        exceptionLogAggregator.onFatal(classname, method, message, t);
    }
    public static void onFatal(String classname, String method, String message) {
        exceptionLogAggregator.onFatal(classname, method, message);
    }

}
