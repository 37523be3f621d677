/*
 * Groups Elasticsearch failures by the exception's class name and its direct cause's class name.
 * It hands each throwable and its query to the matching ElasticSearchExceptionValue, and at
 * harvest it adds the two names to the value's row.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.Map;

public class ElasticSearchExceptionAggregator extends MultiPrimaryKeyAggregator<ElasticSearchExceptionValue> {
    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, ElasticSearchExceptionValue value) {
        Map<String, Object> v = value.harvest();
        // A null harvest means no row for this key; otherwise both key parts are added under
        // exceptionType and causeType.
        if (v != null) {
            v.put("exceptionType", primaryKey.get(0));
            v.put("causeType", primaryKey.get(1));
            return v;
        }
        return null;
    }

    public void onThrowable(Throwable t, String query) {
        String type = t.getClass().getName();
        Throwable c = t.getCause();
        String clause;
        // Using "NONE" keeps the second key part non-null. For example, a wrapper exception with
        // an IOException cause is keyed (wrapper class name, java.io.IOException), while one with
        // no cause is keyed (wrapper class name, NONE).
        if (c == null) {
            clause = "NONE";
        } else {
            clause = c.getClass().getName();
        }
        ElasticSearchExceptionValue v = getValue(type, clause);
        v.onThrowable(t, query);
    }

    @Override
    public String getModelName() {
        return "exception";
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }
}
