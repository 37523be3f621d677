package com.netease.sentry.javaagent.collector.plugin.nos;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Read and write counters of one bucket. Every field is atomic so many threads can record at
 * once; harvest reads and resets them. Times are kept in nanoseconds and reported in ms.
 */
public class NosStats {
    private final AtomicInteger readCount = new AtomicInteger(0);
    private final AtomicLong readBytes = new AtomicLong(0);
    private final AtomicLong readTotalTime = new AtomicLong(0);
    private final AtomicInteger readErrorCount = new AtomicInteger(0);
    private final AtomicInteger writeCount = new AtomicInteger(0);
    private final AtomicLong writeBytes = new AtomicLong(0);
    private final AtomicLong writeTotalTime = new AtomicLong(0);
    private final AtomicInteger writeErrorCount = new AtomicInteger(0);

    public void onReadStart() {
        readCount.incrementAndGet();
    }

    public void onReadException(Throwable t) {
        readErrorCount.incrementAndGet();
    }

    public void onReadBytes(int n) {
        readBytes.addAndGet(n);
    }

    public void onReadFinally(long timeUsed) {
        readTotalTime.addAndGet(timeUsed);
    }

    /**
     * Bytes of upload content actually read by the client (StatisticalStream).
     */
    public void onWriteBytes(int n) {
        writeBytes.addAndGet(n);
    }

    public void onWriteException(Throwable t) {
        writeErrorCount.incrementAndGet();
    }

    public void onWriteFinally(long timeUsed) {
        writeCount.incrementAndGet();
        writeTotalTime.addAndGet(timeUsed);
    }

    /**
     * Null when nothing was recorded since the last harvest. The value types are the ones
     * NosAggregator.afterHarvest casts to: Integer counts and ms, Long bytes, Float K and M.
     */
    public Map<String, Object> harvest() {
        int rc = readCount.getAndSet(0);
        long rb = readBytes.getAndSet(0);
        long rt = readTotalTime.getAndSet(0);
        int re = readErrorCount.getAndSet(0);
        int wc = writeCount.getAndSet(0);
        long wb = writeBytes.getAndSet(0);
        long wt = writeTotalTime.getAndSet(0);
        int we = writeErrorCount.getAndSet(0);
        if (rc == 0 && rb == 0 && rt == 0 && re == 0 && wc == 0 && wb == 0 && wt == 0 && we == 0) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("readCount", rc);
        map.put("readBytes", rb);
        map.put("readTotalTime", (int) (rt / 1000000L));
        map.put("readErrorCount", re);
        map.put("readBytesK", rb / 1024f);
        map.put("readBytesM", rb / 1024f / 1024f);
        map.put("writeCount", wc);
        map.put("writeBytes", wb);
        map.put("writeTotalTime", (int) (wt / 1000000L));
        map.put("writeErrorCount", we);
        map.put("writeBytesK", wb / 1024f);
        map.put("writeBytesM", wb / 1024f / 1024f);
        return map;
    }
}
