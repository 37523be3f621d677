/*
 * Shared string constants: a set of short keys with an underscore prefix, a dash-prefixed set
 * whose names mark them for HTTP, and the fallback value "unknown".
 */
package com.netease.sentry.javaagent.collector.topology;

public class Const {
    public static final String SRC_APP = "_sA";

    public static final String SRC_CLUSTER = "_sC";

    public static final String SRC_CLUSTER_ID = "_sCI";

    public static final String SRC_INSTANCE = "_sI";

    public static final String SRC_SN = "_sS";

    public static final String SRC_TIME = "_sT";

    public static final String SRC_MONITOR_ITEM_ID = "_sM";

    public static final String TARGET_CLUSTER = "_tC";

    public static final String UNKNOWN = "unknown";

    public static final String NEED_OPPO_AGG = "_nA";

    /**
     * The HTTP variants differ from the underscore keys only by their leading dash.
     */
    public static final String HTTP_SRC_CLUSTER = "-sC";

    public static final String HTTP_TAR_CLUSTER = "-tC";

    public static final String HTTP_SRC_TIME = "-sT";
}
