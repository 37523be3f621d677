package com.netease.sentry.javaagent.collector.plugin.user;

/**
 * Static entry points for user code. The first call to each method loads its collector class,
 * whose static block registers the collector.
 */
public class StatsTool {

    public static void onIntegerKey1Value1Stats(String key, long value) {
        IntKeyValueCollector.intKeyValueAggregator.onValue(key, value);
    }

    /**
     * metric and key form the two-part key. The string is kept only from the first call in each
     * harvest period.
     */
    public static void onIntegerKey2Value2Stats(String metric, String key, long value, long value2, String string) {
        IntKey2Value2Collector.intKey2Value2Aggregator.onValue(metric, key, value, value2, string);
    }

    /**
     * 处理onError日志
     * @param classname
     * @param method
     * @param message
     * @param t
     */
    public static void onError(String classname, String method, String message, Throwable t) {
        // Error and fatal logs go through ExceptionLogCollector to its shared aggregator, keyed by
        // class, method, exception type and level.
        ExceptionLogCollector.onError(classname, method, message, t);
    }

    /**
     * 处理onError日志，没有异常信息
     * @param classname
     * @param method
     * @param message
     */
    public static void onError(String classname, String method, String message) {
        ExceptionLogCollector.onError(classname, method, message);
    }

    /**
     * 处理onFatal日志
     * @param classname
     * @param method
     * @param message
     * @param t
     */
    public static void onFatal(String classname, String method, String message, Throwable t) {
        ExceptionLogCollector.onFatal(classname, method, message, t);
    }

    /**
     * 处理onFatal日志，没有异常信息
     * @param classname
     * @param method
     * @param message
     */
    public static void onFatal(String classname, String method, String message) {
        ExceptionLogCollector.onFatal(classname, method, message);
    }
}
