/*
 * Static helpers for the DDB SQL plugin: dbName builds a label for a database from key/value
 * pairs, and isDbiInstalled checks whether a class loader can load
 * com.netease.backend.db.DBConnection.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.ddb;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.datamodel.KvPair;
import com.netease.sentry.javaagent.collector.util.DoNotChange;
import com.netease.sentry.javaagent.collector.util.IntegerMap;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;

import java.util.List;
import java.util.logging.Logger;

public class DdbHelper {
    public static final int MAX_CONNECTION_TARGET_COUNT = 100;
    @DoNotChange
    public static final IntegerMap CONNECTION_TARGET_MAP = new IntegerMap(MAX_CONNECTION_TARGET_COUNT);
    private static final Logger LOGGER = CollectorLogFactory.getLogger(DdbHelper.class);

    public static String dbName(List<KvPair> kvPairs) {
        StringBuilder sb = new StringBuilder();
        for (KvPair kvPair : kvPairs) {
            if (sb.length() != 0) {
                sb.append(";");
            }
            sb.append("ddb://").append(kvPair.getKey()).append(":").append(kvPair.getValue());
        }
        String dbName = sb.toString();
        if (ConfigManager.isDebugEnable()) {
            LOGGER.info("dbi dbName:" + dbName);
        }
        return dbName;
    }

    /**
     * Any exception thrown while loading counts as not installed, so a class that cannot be found
     * yields false instead of propagating.
     */
    public static boolean isDbiInstalled(ClassLoader loader) {
        try {
            return JavassistUtil.loadClass("com.netease.backend.db.DBConnection", loader) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
