/*
 * Keeps a process-wide map from node id string to host; the code NodeTransformer injects into
 * Node's constructors fills it, and getHost reads it back by id.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KafkaHelper {
    private static final Map<String, String> idHost = new ConcurrentHashMap<String, String>();

    public static void addIdHost(String id, String host) {

        // Blank ids or hosts are dropped, and a repeated id overwrites the earlier host.
        if (StringUtils.isBlank(id) || StringUtils.isBlank(host)) {
            return;
        }

        idHost.put(id, host);
    }

    public static String getHost(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        return idHost.get(id);
    }
}
