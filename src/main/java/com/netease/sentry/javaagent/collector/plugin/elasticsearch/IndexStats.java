/*
 * Keeps lock-free running counters for reads and writes against one index: call counts, bytes,
 * total and maximum time, error counts with the first stack trace, and five latency buckets for
 * each direction. Callers record through the write*, read* and on*Exception methods. The getters
 * return the live atomic objects, so whoever reports them can read or reset them in place.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class IndexStats {

    /**
     * 写入操作指标
     * 写入次数，每次耗时，写入的bytes
     */
    private AtomicInteger writeCount = new AtomicInteger(0);

    private AtomicLong writeTotalBytes = new AtomicLong(0);

    private AtomicLong writeTotalTime = new AtomicLong(0);

    private AtomicLong writeMaxTime = new AtomicLong(0);

    private AtomicInteger writeErrorCount = new AtomicInteger(0);

    /**
     * Bucket counters for writes are public, so reporting code reads them directly rather than
     * through getters.
     */
    public final AtomicInteger w_ms0_10 = new AtomicInteger(0);

    public final AtomicInteger w_ms10_100 = new AtomicInteger(0);

    public final AtomicInteger w_ms100_1000 = new AtomicInteger(0);

    public final AtomicInteger w_s1_10 = new AtomicInteger(0);

    public final AtomicInteger w_s10_n = new AtomicInteger(0);

    private AtomicReference<String> writeError = new AtomicReference<>();


    /**
     * 读取操作指标
     * 读取次数，每次耗时，读取的bytes
     */

    private AtomicInteger readCount = new AtomicInteger(0);

    private AtomicLong readTotalBytes = new AtomicLong(0);

    private AtomicLong readTotalTime = new AtomicLong(0);

    private AtomicLong readMaxTime = new AtomicLong(0);

    private AtomicInteger readErrorCount = new AtomicInteger(0);


    public final AtomicInteger r_ms0_10 = new AtomicInteger(0);

    public final AtomicInteger r_ms10_100 = new AtomicInteger(0);

    public final AtomicInteger r_ms100_1000 = new AtomicInteger(0);

    public final AtomicInteger r_s1_10 = new AtomicInteger(0);

    public final AtomicInteger r_s10_n = new AtomicInteger(0);



    private AtomicReference<String> readError = new AtomicReference<>();

    public void writeBytes(long len) {
        writeTotalBytes.getAndAdd(len);
    }

    public void writeBytes(int len) {
        writeTotalBytes.getAndAdd(len);
    }

    /**
     * The total and the maximum keep the raw value. The buckets treat it as nanoseconds:
     * 25,000,000 becomes 25 ms and counts in w_ms10_100.
     */
    public void writeTimeCost(long timeUsed) {
        writeTotalTime.getAndAdd(timeUsed);
        ConcurrentUtil.setMaxValue(writeMaxTime, timeUsed);

        timeUsed = timeUsed/1000000;

        // Each bound is exclusive: exactly 10 ms lands in the next bucket, and a negative value
        // lands in the first.
        if(timeUsed< 10){
            w_ms0_10.incrementAndGet();
            return;
        }
        if(timeUsed< 100){
            w_ms10_100.incrementAndGet();
            return;
        }
        if(timeUsed< 1000){
            w_ms100_1000.incrementAndGet();
            return;
        }
        if(timeUsed< 10000){
            w_s1_10.incrementAndGet();
            return;
        }
        // Anything at 10,000 ms or above, that is 10 s or more.
        w_s10_n.incrementAndGet();
    }

    public void writeCountIncrement() {
        writeCount.getAndIncrement();
    }

    public void onWriteException(Throwable e) {
        if(null == e){
            return;
        }

        writeErrorCount.getAndIncrement();
        // Only the first write error's stack trace is stored, until the reference is reset through
        // getWriteError; later errors only raise the count.
        if(writeError.get()==null){
            String s = ExceptionUtil.getThrowableStackTrace(e);
            writeError.set(s);
        }
    }

    public void onReadException(Throwable e) {
        if(null == e){
            return;
        }

        readErrorCount.getAndIncrement();
        // As with writes, only the first read error's stack trace is kept; later ones only add to
        // readErrorCount.
        if(readError.get()==null){
            String s = ExceptionUtil.getThrowableStackTrace(e);
            readError.set(s);
        }
    }

    public void readCountIncrement() {
        readCount.incrementAndGet();
    }

    public void readBytes(int len) {
        readTotalBytes.getAndAdd(len);
    }

    public void readBytes(long len) {
        readTotalBytes.getAndAdd(len);
    }

    /**
     * Uses the same nanosecond-to-millisecond bucketing as writeTimeCost, with the r_ counters.
     */
    public void readTimeUsed(long timeUsed) {
        readTotalTime.getAndAdd(timeUsed);
        ConcurrentUtil.setMaxValue(readMaxTime, timeUsed);

        timeUsed = timeUsed/1000000;

        if(timeUsed< 10){
            r_ms0_10.incrementAndGet();
            return;
        }
        if(timeUsed< 100){
            r_ms10_100.incrementAndGet();
            return;
        }
        if(timeUsed< 1000){
            r_ms100_1000.incrementAndGet();
            return;
        }
        if(timeUsed< 10000){
            r_s1_10.incrementAndGet();
            return;
        }
        r_s10_n.incrementAndGet();
    }

    /**
     * Returns the live counter rather than a snapshot, so changes made by the caller affect this
     * object.
     */
    public AtomicInteger getWriteCount() {
        return writeCount;
    }

    public AtomicLong getWriteTotalTime() {
        return writeTotalTime;
    }

    public AtomicLong getWriteMaxTime() {
        return writeMaxTime;
    }

    public AtomicReference<String> getWriteError() {
        return writeError;
    }

    public AtomicLong getWriteTotalBytes() {
        return writeTotalBytes;
    }

    public AtomicInteger getWriteErrorCount() {
        return writeErrorCount;
    }

    public AtomicInteger getReadErrorCount() {
        return readErrorCount;
    }

    public AtomicInteger getReadCount() {
        return readCount;
    }

    public AtomicLong getReadTotalBytes() {
        return readTotalBytes;
    }

    public AtomicLong getReadTotalTime() {
        return readTotalTime;
    }

    public AtomicLong getReadMaxTime() {
        return readMaxTime;
    }

    public AtomicReference<String> getReadError() {
        return readError;
    }
}
