package com.netease.sentry.javaagent.trace;

import java.util.UUID;

public class IDGenerator {

    /**
     * A new globally unique trace id: 32 hex digits of a random UUID.
     */
    public static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
