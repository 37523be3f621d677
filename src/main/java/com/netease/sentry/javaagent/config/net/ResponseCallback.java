/*
 * Receives either the response result or the failure that replaced it.
 */
package com.netease.sentry.javaagent.config.net;

public interface ResponseCallback {
    void done(Object result);
    void caught(Throwable e);
}
