/*
 * Counts throwables by the class names of the throwable and of its direct cause, and at harvest
 * turns each key's count, first message and stack trace into an "exception" row.
 */
package com.netease.sentry.javaagent.collector.plugin.dt;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.Map;

public class ExceptionAggregator extends MultiPrimaryKeyAggregator<ExceptionValue> {
    @Override
    public String getModelName() {
        return "exception";
    }

    @Override
    protected Class<ExceptionValue> getValueType() {
        return ExceptionValue.class;
    }

    public void onThrowable(Throwable t) {
        String type = t.getClass().getName();
        Throwable c = t.getCause();
        String clause;
        // Only the immediate cause is used: a RuntimeException wrapping an IOException is keyed
        // ("java.lang.RuntimeException", "java.io.IOException"); with no cause the second part is
        // "NONE".
        if (c == null) {
            clause = "NONE";
        } else {
            clause = c.getClass().getName();
        }
        getValue(type, clause).onThrowable(t);
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey key, ExceptionValue value) {
        Map<String, Object> v = value.harvest();
        // No exceptions for this key in the interval: no row.
        if (v != null) {
            v.put("exceptionType", key.get(0));
            v.put("causeType", key.get(1));
            return v;
        }
        return null;
    }
}
