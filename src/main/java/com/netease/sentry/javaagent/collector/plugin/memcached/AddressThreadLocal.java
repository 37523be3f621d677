/*
 * Keeps one memcached address per thread; the collector reads it in its single-key callbacks and
 * clears it after each call.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached;

public class AddressThreadLocal {
    private static ThreadLocal<String> addressLocal = new ThreadLocal<>();

    public static void setAddress(String address) {
        addressLocal.set(address);
    }


    public static String getAddress() {
        return addressLocal.get();
    }

    public static void clearAddress() {
        addressLocal.remove();
    }
}
