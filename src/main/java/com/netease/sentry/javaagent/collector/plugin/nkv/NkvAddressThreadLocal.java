/*
 * Keeps the current thread's nkv server address as a string, set from a socket address and read or
 * cleared later on the same thread.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import com.netease.sentry.javaagent.collector.config.ConfigManager;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class NkvAddressThreadLocal {
    private static ThreadLocal<String> addressLocal = new ThreadLocal<String>();
    /**
     * Read once at class load; when true the stored string is host address, a colon and port (a
     * port of 8080 adds ":8080"), otherwise only the host address.
     */
    private static boolean isNkvDistinguishPort= ConfigManager.isNkvDistinguishPort();

    public static void setAddress(SocketAddress address) {
        // Any SocketAddress that is not an InetSocketAddress throws ClassCastException here.
        InetSocketAddress isa = (InetSocketAddress)address;
        String add;
        if (isNkvDistinguishPort) {
            StringBuilder sb = new StringBuilder(20);
            sb.append(isa.getAddress().getHostAddress()).append(":").append(isa.getPort());
            add = sb.toString();
        } else {
            add = isa.getAddress().getHostAddress();
        }
        addressLocal.set(add);
    }

    public static String getAddress() {
        return addressLocal.get();
    }

    public static void clearAddress() {
        addressLocal.remove();
    }
}
