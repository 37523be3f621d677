/*
 * Builds a one-row snapshot of the running JVM under the model "info". The shared instance gets
 * its single aggregator when the class loads, and each call to constructItemRow reads fresh values
 * from RuntimeMXBean, Runtime, system properties and ConfigManager.
 */
package com.netease.sentry.javaagent.collector.plugin.jvm;

import com.netease.sentry.javaagent.collector.ColectorNames;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.config.ConfigManager;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Map;

/**
 * What the JVM is: version, vendor, start time, arguments, processors and operating system, and
 * the agent jar it runs with.
 */
public class JVMInfoCollector extends Collector {

    public static final JVMInfoCollector instance = new JVMInfoCollector();

    static {
        // The aggregator is attached in the static initializer, so any code that reaches instance
        // finds it already registered.
        instance.addModelAggregator(new InfoAggregator());
    }

    @Override
    public String getCollectorName() {
        return ColectorNames.COLLECTOR_JVM_INFO;
    }

    static class InfoAggregator extends NonePrimaryKeyAggregator {
        @Override
        public String getModelName() {
            return "info";
        }

        @Override
        public Map<String, Object> constructItemRow() {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("javaVersion", System.getProperty("java.version"));
            row.put("vmName", runtime.getVmName());
            row.put("vmVendor", runtime.getVmVendor());
            row.put("vmVersion", runtime.getVmVersion());
            row.put("name", runtime.getName());
            // startTime is milliseconds since the epoch and stays fixed, while uptime is
            // milliseconds since that start and grows from one row to the next.
            row.put("startTime", runtime.getStartTime());
            row.put("uptime", runtime.getUptime());
            // String.valueOf turns the argument list into a single text such as "[-Xmx512m,
            // -Dk=v]"; an empty list gives "[]".
            row.put("inputArguments", String.valueOf(runtime.getInputArguments()));
            row.put("availableProcessors", Runtime.getRuntime().availableProcessors());
            row.put("osName", System.getProperty("os.name"));
            row.put("osArch", System.getProperty("os.arch"));
            row.put("agentVersion", ConfigManager.getCollectorVersion());
            return row;
        }
    }
}
