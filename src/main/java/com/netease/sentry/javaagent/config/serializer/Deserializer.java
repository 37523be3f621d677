package com.netease.sentry.javaagent.config.serializer;

/**
 * Reads a message body as the given type; an empty body or an unknown (null) type gives null.
 */
public interface Deserializer {

    Object deserialize(byte[] data, Class<?> type);
}
