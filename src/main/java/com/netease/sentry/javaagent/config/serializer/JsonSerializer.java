package com.netease.sentry.javaagent.config.serializer;

import com.netease.sentry.javaagent.collector.util.JsonUtil;

import java.nio.charset.Charset;

/**
 * UTF-8 JSON bodies through the project's own codec. A null object is an empty body, and an empty
 * body reads back as null. Codec failures are logged by JsonUtil ("{}" when writing, null when
 * reading), so they never throw on the sender thread.
 */
public class JsonSerializer implements Serializer, Deserializer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public byte[] serialize(Object obj) {
        if (null == obj) {
            return new byte[0];
        }
        return JsonUtil.toJson(obj).getBytes(UTF8);
    }

    @Override
    public Object deserialize(byte[] data, Class<?> type) {
        if (null == data || data.length == 0 || null == type) {
            return null;
        }
        return JsonUtil.fromJson(new String(data, UTF8), type);
    }
}
