package com.netease.sentry.javaagent.config.serializer;

/**
 * Turns a message body into bytes; never returns null.
 */
public interface Serializer {

    byte[] serialize(Object obj);
}
