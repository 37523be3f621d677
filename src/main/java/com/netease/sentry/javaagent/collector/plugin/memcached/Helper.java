/*
 * Turns a host:port string into the key used for per-host stats, dropping the port unless the flag
 * read once from the config at class load keeps ports apart.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.DoNotChange;

public class Helper {
    public static boolean isDistinguishPort = ConfigManager.isMemcachedDistinguishPort();

    @DoNotChange
    public static String parseHost(String hostAndPort) {
        if (isDistinguishPort) {
            return hostAndPort;
        }
        int index = hostAndPort.indexOf(":");
        if (index < 0) {
            return hostAndPort;
        }
        return hostAndPort.substring(0, index);
    }
}
