/*
 * Moves finished trace roots from application threads to a log file through a bounded queue and
 * daemon gather threads, so an application thread never waits on disk. The volatile state field
 * gates both ends: addEntry queues only while it is 1, and each gather thread loops only while it
 * is 1, so close() stops the pipeline by setting 2 and interrupting the threads. The remaining
 * static methods report counters and sizes for monitoring; those that read the logger answer 0, or
 * a counter that stays 0, until start() has created it.
 */
package com.netease.sentry.javaagent.trace;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.trace.TraceCollector;
import com.netease.sentry.javaagent.collector.util.JsonUtil;
import com.netease.sentry.javaagent.trace.log.TraceLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gathers finished trace trees: addEntry queues a released root, the gather threads turn each
 * tree into one JSON line (root fields plus traceId, app and instance) for the TraceLogger.
 * Nothing runs until start().
 */
public class TraceInfoCollector {
    private static final Logger LOG = CollectorLogFactory.getLogger(TraceInfoCollector.class);

    public static final String classFullName = TraceInfoCollector.class.getName();

    /**
     * The queue holds at most 1000 roots; when it is full, offer() in addEntry returns false and
     * the root is lost, so a slow log never blocks the caller.
     */
    private static final int QUEUE_CAPACITY = 1000;
    private static final int GATHER_THREAD_COUNT = 1;
    private static final String GATHER_THREAD_NAME = "sentry-trace-gather-thread-";
    private static final String TRACE_LOG_FOLDER = "trace";
    private static final String TRACE_LOG_FILE = "logs/" + TRACE_LOG_FOLDER + "/trace.log";

    /**
     * Roots handed over by addEntry, whether queued or dropped.
     */
    public static AtomicLong entryCount = new AtomicLong(0);

    private static final BlockingQueue<Entry> queue = new ArrayBlockingQueue<Entry>(QUEUE_CAPACITY);
    private static final List<Thread> gatherThreads = new ArrayList<Thread>(GATHER_THREAD_COUNT);
    /**
     * Handed out by getLogCount while no logger exists; nothing increments it, so it reads 0.
     */
    private static final AtomicLong noLogCount = new AtomicLong(0);
    /**
     * Assigned in start() before state becomes 1; both fields are volatile, so a gather thread
     * that sees state 1 also sees the logger.
     */
    private static volatile TraceLogger traceLogger;

    /**
     * 0 未开始,1开始,2关闭
     */
    private static volatile int state = 0;

    /**
     * Counts the root and queues it unless it ran shorter than its threshold; a full queue, or a
     * collector not running, drops it. Never throws.
     */
    public static void addEntry(Entry root) {
        // Counted before any check, so entryCount also includes roots that are null, refused while
        // the collector is stopped, below their threshold or lost to a full queue.
        entryCount.incrementAndGet();
        if (1 != state || null == root) {
            return;
        }
        // With a threshold of 50, a root lasting 30 is skipped and one lasting exactly 50 is
        // queued; a threshold of 0 or less keeps every root.
        long threshold = root.getTraceThresholdTimeMiss();
        if (threshold > 0 && root.getDuration() < threshold) {
            return;
        }
        // offer() never waits; a false result is ignored and the root is dropped silently.
        queue.offer(root);
    }

    /**
     * Called on every successful heartbeat; only the first call (or one after a failed start)
     * opens the trace log and starts the gather threads.
     */
    public static synchronized void start() {
        // Only state 0 goes on: a running collector (1) ignores repeated calls, and a closed one
        // (2) is never started again.
        if (0 != state) {
            return;
        }
        // The TraceLogger constructor runs before state is set, so if it throws, state stays 0 and
        // the next call tries again.
        try {
            // Only the folder of the trace log is opened to all users.
            String logFile = new File(ConfigManager.getHome(), TRACE_LOG_FILE).getAbsolutePath();
            traceLogger = new TraceLogger(logFile, TRACE_LOG_FOLDER);
            // Set before the threads start, because Gather.run leaves its loop at once while state
            // is not 1.
            state = 1;
            for (int i = 0; i < GATHER_THREAD_COUNT; i++) {
                Thread t = new Thread(new Gather(), GATHER_THREAD_NAME + i);
                // Daemon threads never keep the JVM alive at shutdown.
                t.setDaemon(true);
                t.start();
                gatherThreads.add(t);
            }
            // The trace collector is registered only once the logger and gather threads are in
            // place.
            TraceCollector.init();
            CollectorsToRegister.register(TraceCollector.traceCollector.getCollectorName());
            LOG.info("trace info collector started, trace log:" + logFile);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "failed to start trace info collector", e);
        }
    }

    public static synchronized void close() {
        if (1 != state) {
            return;
        }
        // Set before the interrupts so both addEntry and the gather loops treat the collector as
        // stopped; the interrupt wakes a thread waiting in poll().
        state = 2;
        for (Thread t : gatherThreads) {
            t.interrupt();
        }
        gatherThreads.clear();
        // The queue is cleared after the logger is closed, so roots still waiting are discarded,
        // not written.
        traceLogger.close();
        queue.clear();
    }

    public static int runState() {
        return state;
    }

    public static int logRunState() {
        return null == traceLogger ? 0 : traceLogger.state();
    }

    public static int queueCapacity() {
        return QUEUE_CAPACITY;
    }

    public static int queueCurrentSize() {
        return queue.size();
    }

    /**
     * Synchronized like start() and close(), which change gatherThreads under the same lock.
     */
    public static synchronized int getGatherThreadCount() {
        int n = 0;
        for (Thread t : gatherThreads) {
            if (t.isAlive()) {
                n++;
            }
        }
        return n;
    }

    public static AtomicLong getLogCount() {
        return null == traceLogger ? noLogCount : traceLogger.getLogCount();
    }

    public static int logQueueCapacity() {
        return null == traceLogger ? 0 : traceLogger.queueCapacity();
    }

    public static int logQueueCurrentSize() {
        return null == traceLogger ? 0 : traceLogger.queueCurrentSize();
    }

    /**
     * The three added keys overwrite any entries of the same name that toMap() returned.
     */
    static String format(Entry root) {
        Map<String, Object> m = root.toMap();
        m.put("traceId", root.getTraceId());
        m.put("app", ConfigManager.getAppName());
        m.put("instance", ConfigManager.getInstanceName());
        return JsonUtil.toJson(m);
    }

    private static class Gather implements Runnable {
        @Override
        public void run() {
            while (1 == state) {
                try {
                    // The 100 ms bound lets a thread see a changed state within about that long
                    // even without an interrupt.
                    Entry root = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (null != root) {
                        traceLogger.info(format(root));
                    }
                } catch (InterruptedException e) {
                    // An interrupt, as close() sends, ends the thread.
                    return;
                } catch (Throwable e) {
                    // Any other failure while formatting or logging one root is logged and the
                    // loop moves on, so one bad tree does not stop gathering.
                    LOG.log(Level.SEVERE, "trace gather thread error", e);
                }
            }
        }
    }
}
