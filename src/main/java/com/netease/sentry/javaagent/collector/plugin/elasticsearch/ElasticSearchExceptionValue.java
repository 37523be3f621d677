/*
 * Adds Elasticsearch specifics to the base exception record: the last query seen and an optional
 * validation exception. These are kept in atomic references so they can be recorded and harvested
 * from different threads. harvest takes both references and resets them, passing every text field
 * through EsHelper.checkMessage.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.plugin.dt.ExceptionValue;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ElasticSearchExceptionValue extends ExceptionValue {
    private AtomicReference<String> query = new AtomicReference<String>();

    private AtomicReference<Throwable> esValidationException = new AtomicReference<Throwable>();

    public void onThrowable(Throwable t, String query) {
        // A throwable is kept only when both its own class name and its direct superclass name end
        // in "ValidationException". A null throwable skips this step and still reaches
        // super.onThrowable.
        if (t != null && t.getClass().getName().endsWith("ValidationException")
                && t.getClass().getSuperclass().getName().endsWith("ValidationException")) {
            esValidationException.set(t);
        }
        super.onThrowable(t);
        // Each call overwrites the query, so only the last one before a harvest is reported.
        this.query.set(EsHelper.checkMessage(query));
    }


    @Override
    public Map<String, Object> harvest() {
        Map<String, Object> harvest = super.harvest();
        if (harvest == null) {
            return null;
        }
        // getAndSet(null) clears the stored validation exception, so a later harvest does not
        // report it again.
        Throwable exception = esValidationException.getAndSet(null);
        try {
            // When one is stored, its message and stack trace replace the ones from the base
            // harvest; otherwise the base values are kept but passed through checkMessage.
            if (exception != null) {
                harvest.put("message", EsHelper.checkMessage(exception.getMessage()));
                harvest.put("stackTrace", EsHelper.checkMessage(ExceptionUtil.getThrowableStackTrace(exception)));
            } else {
                harvest.put("message", EsHelper.checkMessage((String) harvest.get("message")));
                harvest.put("stackTrace", EsHelper.checkMessage((String) harvest.get("stackTrace")));
            }
        } catch (Exception ignored) {
        }
        // The query is taken and cleared in one step, matching the treatment of the validation
        // exception.
        harvest.put("query", EsHelper.checkMessage(query.getAndSet(null)));
        return harvest;
    }
}
