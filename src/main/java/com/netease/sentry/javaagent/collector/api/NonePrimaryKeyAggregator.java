/*
 * Base for aggregators that report one unkeyed row per harvest: harvest wraps constructItemRow's
 * result in a one-element list, or returns null when that row is null. With no keys there is no
 * row cap, so getMaxRowCount reports 0.
 */
package com.netease.sentry.javaagent.collector.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class NonePrimaryKeyAggregator extends AbstractAggregator {

    public String toString() {
        return this.getModelName();
    }

    public int getMaxRowCount() {
        return 0;
    }

    public boolean isCollectAfterFull() {
        //非primaryKey的Aggregate 不会满 返回false
        return false;
    }

    @Override
    public List<Map<String, Object>> harvest() {
        Map<String, Object> row = constructItemRow();
        if (row == null) {
            return null;
        }
        List<Map<String, Object>> ll = new ArrayList<Map<String, Object>>(1);
        ll.add(row);
        return ll;
    }

    public abstract Map<String, Object> constructItemRow();
}
