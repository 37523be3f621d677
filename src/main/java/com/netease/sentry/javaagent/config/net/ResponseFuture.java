/*
 * Handle for a pending response known by its id, read by blocking get, get with a timeout, or a
 * callback.
 */
package com.netease.sentry.javaagent.config.net;

import com.netease.sentry.javaagent.config.exception.RemotingException;

public interface ResponseFuture {

    long getId();

    Object get() throws RemotingException;

    Object get(long timeout) throws RemotingException;

    void setCallback(ResponseCallback callback);

    boolean isDone();

}
