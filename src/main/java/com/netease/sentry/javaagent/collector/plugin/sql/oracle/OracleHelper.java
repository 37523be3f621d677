package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.util.DoNotChange;
import com.netease.sentry.javaagent.collector.util.IntegerMap;

/**
 * Maps each connection url to a small id. OracleConnectionAgg keeps one stats slot per id and
 * reports the url of the slot as its "db".
 */
public class OracleHelper {
    /**
     * Capacity of CONNECTION_TARGET_MAP and size of OracleConnectionAgg's slot array.
     */
    public static final int MAX_CONNECTION_TARGET_COUNT = 100;

    @DoNotChange
    public static final IntegerMap CONNECTION_TARGET_MAP = new IntegerMap(MAX_CONNECTION_TARGET_COUNT);

    /**
     * Called from every PhysicalConnection constructor with its url field. The same url always
     * gives the same id, below MAX_CONNECTION_TARGET_COUNT. A null url (the no-arg constructor)
     * or a full map gives -1, which OracleCollector ignores.
     */
    @DoNotChange
    public static int getConnectionId(String url) {
        if (url == null) {
            return -1;
        }
        return CONNECTION_TARGET_MAP.registerResource(url);
    }

    public static String getResource(int id) {
        return CONNECTION_TARGET_MAP.getResource(id);
    }
}
