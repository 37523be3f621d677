/*
 * Counts discard events in a thread-safe counter and reports them as a "detail" model row. Reading
 * a row resets the counter, so each reported count covers only the interval since the previous
 * read.
 */
package com.netease.sentry.javaagent.collector.plugin.second;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SecondAgg extends NonePrimaryKeyAggregator {

    private AtomicLong discardCount = new AtomicLong(0);

    public void incrementCount(){
        discardCount.incrementAndGet();
    }

    @Override
    public String getModelName() {
        return "detail";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        HashMap<String, Object> result = new HashMap<>();
        // getAndSet(0) reads and clears in one atomic step, so an increment racing with this read
        // lands in either this row or the next one.
        result.put("count", discardCount.getAndSet(0));
        return result;
    }
}
