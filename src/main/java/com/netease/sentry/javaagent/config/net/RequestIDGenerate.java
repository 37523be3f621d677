/*
 * Hands out sequential ids from one shared counter starting at zero; concurrent callers get
 * distinct values.
 */
package com.netease.sentry.javaagent.config.net;

import java.util.concurrent.atomic.AtomicLong;

public class RequestIDGenerate {

    private static final AtomicLong INVOKE_ID = new AtomicLong(0);

    public static long newId() {
        return INVOKE_ID.getAndIncrement();
    }
}
