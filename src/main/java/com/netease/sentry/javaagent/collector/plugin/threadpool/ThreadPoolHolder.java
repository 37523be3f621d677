/*
 * Hands out sequential ids to thread pools and maps each id to a weak reference. A pool can then
 * be found from its id without the registry keeping it alive. Ids start at 1 and are never reused;
 * entries are never removed here, so once a pool is collected its reference yields null.
 */
package com.netease.sentry.javaagent.collector.plugin.threadpool;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolHolder {
    private static final AtomicInteger ID = new AtomicInteger(0);
    public static final Map<Integer, WeakReference<ThreadPoolExecutor>> EXECUTOR_MAP = new ConcurrentHashMap<Integer, WeakReference<ThreadPoolExecutor>>();

    public static int register(ThreadPoolExecutor pool) {
        int poolId = ID.incrementAndGet();
        EXECUTOR_MAP.put(poolId, new WeakReference<ThreadPoolExecutor>(pool));
        return poolId;
    }

    /**
     * The id is accepted as text; a non-numeric string, an unknown id or a collected pool all
     * yield null.
     */
    public static ThreadPoolExecutor get(String id) {
        try {
            int poolId = Integer.parseInt(id);
            WeakReference<ThreadPoolExecutor> ref = EXECUTOR_MAP.get(poolId);
            if (ref == null) {
                return null;
            }
            return ref.get();
        } catch (Exception e) {
            return null;
        }
    }
}
