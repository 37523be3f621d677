/*
 * Counts sends along with their total bytes and summed delay; record adds atomically and harvest
 * drains the counters into a snapshot.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import java.util.concurrent.atomic.AtomicLong;

public class MessageStat2 {

    public AtomicLong bytes = new AtomicLong(0);

    public AtomicLong count = new AtomicLong(0);

    public AtomicLong time = new AtomicLong(0);

    public void record(long size, long t) {
        bytes.getAndAdd(size);
        time.getAndAdd(t);
        count.incrementAndGet();
    }

    public MessageStat2 harvest() {
        // count is reset first, and a zero count returns null without touching bytes or time.
        // Example: three records of 10 bytes give count 3 and bytes 30.
        long c = count.getAndSet(0);
        if (c > 0) {
            long b = bytes.getAndSet(0);
            long t = time.getAndSet(0);
            MessageStat2 stat = new MessageStat2();
            stat.bytes.set(b);
            stat.time.set(t);
            stat.count.set(c);
            return stat;
        }
        return null;
    }

}
