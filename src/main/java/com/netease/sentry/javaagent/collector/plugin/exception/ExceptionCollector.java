/*
 * Static entry point for code injected into logging classes. Each onError call is recorded as a
 * trace entry and, when it passes the filter, counted in exceptionStatsAggregator. A thread-local
 * flag makes only the first report on a thread count until clearContext (injected after each
 * hooked method) removes it, so a logging call that passes through several instrumented methods is
 * counted once. The set*Version methods forward library versions to logVersionAggregator.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.trace.Entry;
import com.netease.sentry.javaagent.trace.Profiler;

public class ExceptionCollector extends Collector {

    public static ExceptionStatsAggregator exceptionStatsAggregator = new ExceptionStatsAggregator();
    public static LogVersionAggregator logVersionAggregator=new LogVersionAggregator();
    public static String collectorName = "Exception";
    /**
     * Declared after the aggregators because static fields initialise in textual order, and the
     * static block needs all three present.
     */
    public static ExceptionCollector instance = new ExceptionCollector();

    static {
        instance.addModelAggregator(exceptionStatsAggregator);
        instance.addModelAggregator(logVersionAggregator);
    }

    /**
     * Non-null means a report on this thread has already been taken and not yet cleared.
     */
    private static ThreadLocal<Boolean> context = new ThreadLocal<>();

    private ExceptionCollector() {
    }

    public static void onError(String logName, String logtype, Object m, Throwable th) {
        if (context.get() != null) {
            return;
        }

        String exceptionType;
        // "NONE" is the exception-type key for log calls made without a Throwable.
        if (th == null) {
            exceptionType = "NONE";
        } else {
            exceptionType = th.getClass().getName();
        }
        addTraceInfo(exceptionType, logName, logtype, m, th);
        // Calls without a Throwable are always counted. Calls with one are counted only if the
        // configured matcher accepts it, while trace info is added in both cases.
        if (th == null || ConfigManager.getExceptionMatcher().match("exception", th)) {
            exceptionStatsAggregator.onError(exceptionType, logName, logtype, m, th);
        }
        // Set even when the matcher rejected the Throwable, so nested calls are suppressed either
        // way.
        context.set(Boolean.TRUE);
    }

    public static void onError(String logName, String logtype, Object m) {
        onError(logName, logtype, m, null);

    }

    public static void clearContext() {
        context.remove();
    }

    /**
     * Only acts inside an active trace. The entry is named, for example,
     * "java.io.IOException.myLogger.log4j2_error", and is entered and released at once to mark the
     * event.
     */
    private static void addTraceInfo(String exceptionType, String logName, String logtype, Object m, Throwable th) {
        if (null != Profiler.getTraceId()) {
            Entry en;
            if (null != (en = Profiler.enter(exceptionType + "." + logName + "." + logtype, collectorName))) {
                en.release();
            }
        }
    }

    @Override
    public String getCollectorName() {
        return collectorName;
    }
    
    /**
     * Each version setter forwards unchanged to the matching setter on logVersionAggregator.
     */
    public static void setLog4jVersion(String v)
    {
    	logVersionAggregator.setLog4jVersion(v);
    }
    
    public static void setLog4j2Version(String v)
    {
    	logVersionAggregator.setLog4j2Version(v);
    }
    
    public static void setCommonLogVersion(String v)
    {
    	logVersionAggregator.setCommonLogVersion(v);
    }
    
    public static void setLogBackVersion(String v)
    {
    	logVersionAggregator.setLogBackVersion(v);
    }
    
    public static void setSlf4jApiVersion(String v)
    {
    	logVersionAggregator.setSlf4jApiVersion(v);
    }
    
    public static void setSlf4j_jdk(String v)
    {
    	logVersionAggregator.setSlf4j_jdk(v);
    }
    
    public static void setSlf4j_jcl(String v)
    {
    	logVersionAggregator.setSlf4j_jcl(v);
    }
    
    public static void setSlf4j_simple(String v)
    {
    	logVersionAggregator.setSlf4j_simple(v);
    }
    
    public static void setSlf4j_log4j(String v)
    {
    	logVersionAggregator.setSlf4j_log4j(v);
    }
}
