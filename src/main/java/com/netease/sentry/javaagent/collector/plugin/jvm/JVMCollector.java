/*
 * Reports JVM figures at every harvest through three aggregators registered on one shared
 * instance. Memory and thread rows are read directly from the platform MXBeans at harvest time. GC
 * rows are turned into per-interval values by keeping the last totals of each collector and
 * subtracting them from the current ones.
 */
package com.netease.sentry.javaagent.collector.plugin.jvm;

import com.netease.sentry.javaagent.collector.ColectorNames;
import com.netease.sentry.javaagent.collector.api.AbstractAggregator;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The JVM's own figures at each harvest: heap and non-heap memory, threads, and the collections
 * of each garbage collector since the last harvest.
 */
public class JVMCollector extends Collector {

    /**
     * The static block below adds the aggregators when the class is initialised, before anything
     * can use the instance.
     */
    public static final JVMCollector instance = new JVMCollector();

    static {
        instance.addModelAggregator(new MemoryAggregator());
        instance.addModelAggregator(new ThreadAggregator());
        instance.addModelAggregator(new GcAggregator());
    }

    @Override
    public String getCollectorName() {
        return ColectorNames.COLLECTOR_JVM;
    }

    /**
     * A single row of byte values; heapMax is -1 when the JVM defines no maximum.
     */
    static class MemoryAggregator extends NonePrimaryKeyAggregator {
        @Override
        public String getModelName() {
            return "memory";
        }

        @Override
        public Map<String, Object> constructItemRow() {
            MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("heapUsed", heap.getUsed());
            row.put("heapCommitted", heap.getCommitted());
            row.put("heapMax", heap.getMax());
            row.put("nonHeapUsed", nonHeap.getUsed());
            row.put("nonHeapCommitted", nonHeap.getCommitted());
            return row;
        }
    }

    /**
     * threadCount and daemonThreadCount are current values, while peakThreadCount and
     * totalStartedThreadCount are cumulative since JVM start; this code never resets the peak.
     */
    static class ThreadAggregator extends NonePrimaryKeyAggregator {
        @Override
        public String getModelName() {
            return "thread";
        }

        @Override
        public Map<String, Object> constructItemRow() {
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("threadCount", threads.getThreadCount());
            row.put("daemonThreadCount", threads.getDaemonThreadCount());
            row.put("peakThreadCount", threads.getPeakThreadCount());
            row.put("totalStartedThreadCount", threads.getTotalStartedThreadCount());
            return row;
        }
    }

    /**
     * One row per collector: collections and their time in ms since the last harvest.
     */
    static class GcAggregator extends AbstractAggregator {
        /**
         * Collector name mapped to {collection count, collection time in ms} as read at the
         * previous harvest.
         */
        private final Map<String, long[]> last = new HashMap<String, long[]>();

        @Override
        public String getModelName() {
            return "gc";
        }

        /**
         * Synchronized because each harvest both reads and replaces entries in last.
         */
        @Override
        public synchronized List<Map<String, Object>> harvest() {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                long count = gc.getCollectionCount();
                long time = gc.getCollectionTime();
                // The previous totals are read before being overwritten with the current ones.
                long[] prev = last.get(gc.getName());
                last.put(gc.getName(), new long[]{count, time});
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("name", gc.getName());
                // The first harvest reports totals since JVM start; later ones report the
                // difference, e.g. a count of 10 and then 13 gives 3.
                row.put("count", prev == null ? count : count - prev[0]);
                row.put("time", prev == null ? time : time - prev[1]);
                rows.add(row);
            }
            return rows;
        }
    }
}
