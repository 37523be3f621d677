/*
 * Sends requests to the config center, optionally returning a future for the reply.
 */
package com.netease.sentry.javaagent.config.net;

public interface NetClient {

    public ResponseFuture request(Request request);

    public ResponseFuture request(Request request, long timeoutMillis);

    public void send(Request request);
}
