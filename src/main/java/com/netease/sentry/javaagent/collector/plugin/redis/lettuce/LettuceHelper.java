/*
 * Static registry that turns command names and server addresses into the small integer ids used to
 * index the Redis detail grid. Commands in a fixed exclusion set get -1 and are not tracked. Other
 * commands are registered once in REDIS_ACTION_MAP and cached in commandActionIds. Connections
 * register either the host alone or host:port, depending on configuration, in CONNECTION_ID_MAP.
 */
package com.netease.sentry.javaagent.collector.plugin.redis.lettuce;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.DoNotChange;
import com.netease.sentry.javaagent.collector.util.IntegerMap;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

public class LettuceHelper {
    private static Logger LOG = CollectorLogFactory.getLogger(LettuceHelper.class);
    /**
     * Both limits are read once at class load and size the two maps below.
     */
    public static int MAX_HOST_COUNT = ConfigManager.getRedisMaxHostCount();
    public static int MAX_ACTION_COUNT = ConfigManager.getMaxActionCount();
    public static IntegerMap REDIS_ACTION_MAP = new IntegerMap(MAX_ACTION_COUNT);
    @DoNotChange
    public static IntegerMap CONNECTION_ID_MAP = new IntegerMap(MAX_HOST_COUNT);

    private static boolean isDistinguishPort = ConfigManager.isRedisDistinguishPort();

    private static Set<String> notInterceptorCommands = new HashSet<String>();

    /**
     * This cache lets repeat lookups skip registerResource after a command's first successful
     * registration.
     */
    private static ConcurrentMap<String, Integer> commandActionIds = new ConcurrentHashMap<String, Integer>(
            MAX_ACTION_COUNT);

    static {
        // below commands are not intercepted
        notInterceptorCommands.add("ACL");
        notInterceptorCommands.add("AUTH");
        notInterceptorCommands.add("AUTH2");
        notInterceptorCommands.add("ECHO");
        notInterceptorCommands.add("HELLO");
        notInterceptorCommands.add("PING");
        notInterceptorCommands.add("QUIT");
        notInterceptorCommands.add("READONLY");
        notInterceptorCommands.add("READWRITE");
        notInterceptorCommands.add("SELECT");
        notInterceptorCommands.add("SWAPDB");
        notInterceptorCommands.add("DUMP");
        notInterceptorCommands.add("RESTORE");
        notInterceptorCommands.add("PSUBSCRIBE");
        notInterceptorCommands.add("PUBLISH");
        notInterceptorCommands.add("PUNSUBSCRIBE");
        notInterceptorCommands.add("SUBSCRIBE");
        notInterceptorCommands.add("UNSUBSCRIBE");
        notInterceptorCommands.add("PUBSUB");
        notInterceptorCommands.add("DBSIZE");
        notInterceptorCommands.add("INFO");
        notInterceptorCommands.add("WATCH");
        notInterceptorCommands.add("DISCARD");
        notInterceptorCommands.add("EXEC");
        notInterceptorCommands.add("MULTI");
    }

    public static int getActionIdByCommand(String command) {
        // -1 means the command gets no action id.
        if (isProhibbited(command)) return -1;
        Integer integer = commandActionIds.get(command);
        if (integer == null) {
            int i = REDIS_ACTION_MAP.registerResource(command);
            // A full map's -1 is not cached, so each later call for that command retries
            // registration and logs again.
            if (i == -1) {
                LOG.info("REDIS_ACTION_MAP resources is not enough key" + command);
                return i;
            }
            commandActionIds.put(command, i);
            return i;
        }
        return integer;
    }

    public static boolean isProhibbited(String s) {
        // Exact, case-sensitive match: "PING" is excluded but "ping" is not.
        return notInterceptorCommands.contains(s);
    }

    public static int registerConnectionResource(String host, int port) {
        if (isDistinguishPort) {
            StringBuilder sb = new StringBuilder(22);
            sb.append(host).append(":").append(port);
            return CONNECTION_ID_MAP.registerResource(sb.toString());
        } else {
            return CONNECTION_ID_MAP.registerResource(host);
        }
    }
}
