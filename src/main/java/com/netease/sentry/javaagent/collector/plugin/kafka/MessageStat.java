/*
 * Accumulates written and read byte totals in atomic counters, so concurrent callers can add sizes
 * without locks; the int overloads widen to long and behave the same way. Nothing here resets the
 * totals, and PartitionAggregator drains them with getAndSet.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import java.util.concurrent.atomic.AtomicLong;

public class MessageStat {

    protected AtomicLong writeBytes = new AtomicLong(0);

    protected AtomicLong readBytes = new AtomicLong(0);

    public void writeMessageSize(long size) {
        log("writeMessageSize:%s", size);
        writeBytes.getAndAdd(size);
    }

    public void readMessageSize(long size) {
        log("readMessageSize:%s", size);
        readBytes.getAndAdd(size);
    }

    public void writeMessageSize(int size) {
        log("writeMessageSize:%s", size);
        writeBytes.getAndAdd(size);
    }

    public void readMessageSize(int size) {
        log("readMessageSize:%s", size);
        readBytes.getAndAdd(size);
    }

    // debug output is disabled
    private void log(Object msg, Object... args) {
    }


}
