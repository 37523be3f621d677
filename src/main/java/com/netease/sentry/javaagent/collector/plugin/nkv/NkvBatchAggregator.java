/*
 * Holds one NkvStats per batch action id in a static array sized by Helper.MAX_BATCH_ACTION_COUNT,
 * filled lazily as batch calls start. Batch-call code gets stats from onBatchStart and reports
 * through onBatchThrowable and onBatchFinally, and harvest turns each filled slot into a row
 * tagged with its action name.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NkvBatchAggregator extends AbstractAggregator {

    public static NkvStats[] stats = new NkvStats[Helper.MAX_BATCH_ACTION_COUNT];

    @Override
    public List<Map<String, Object>> harvest() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < stats.length; i++) {
            NkvStats st = stats[i];
            if (st == null) {
                continue;
            }
            // An id with stats but no registered name is reported as "impossible" rather than
            // dropped.
            String action = Helper.NKV_BATCH_ACTION_MAP.getResource(i);
            if (action == null) {
                action = "impossible";
            }
            Map<String, Object> row = st.harvest();
            if (row != null) {
                row.put("action", action);
                result.add(row);
            }
        }
        return result;
    }

    public String getModelName() {
        return "batchAction";
    }

    /**
     * Synchronized so that two threads racing on an empty slot install just one NkvStats; the
     * second thread gets the first thread's object.
     */
    private synchronized NkvStats createIfNull(int resourceId) {
        NkvStats st = stats[resourceId];
        if (st != null) {
            return st;
        }
        st = new NkvStats();
        stats[resourceId] = st;
        return st;
    }

    public NkvStats onBatchStart(int resourceId) {

        // A disabled aggregator hands out null; the unsynchronized read below serves slots that
        // are already filled without taking the lock.
        if (!isEnable) {
            return null;
        }
        NkvStats st = stats[resourceId];
        if (st != null) {
            return st;
        }
        st = createIfNull(resourceId);
        return st;

    }

    public void onBatchThrowable(Throwable t, NkvStats stats) {
        stats.onThrowable(t);
    }

    public void onBatchFinally(long used, NkvStats stats, boolean hit, Object noneHitKey) {
        stats.onFinally(used, hit, noneHitKey);
    }
}
