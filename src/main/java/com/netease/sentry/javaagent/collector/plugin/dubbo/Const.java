package com.netease.sentry.javaagent.collector.plugin.dubbo;

/**
 * Keys Dubbo calls carry between instrumented consumers and providers, and the registry types
 * reported in the info models.
 */
public class Const {
    /**
     * Invocation attachment with the consumer's cluster name.
     */
    public static final String SENTRY_SOURCE_CLUSTER_NAME = com.netease.sentry.javaagent.collector.topology.Const.SRC_CLUSTER;

    /**
     * Provider URL parameter with the provider's cluster name, added when the provider registers.
     */
    public static final String SENTRY_TARGET_CLUSTER_NAME = com.netease.sentry.javaagent.collector.topology.Const.TARGET_CLUSTER;

    public static final String REGISTER_TYPE_DUBBO = "dubbo";

    public static final String REGISTER_TYPE_ZOOKEEPER = "zookeeper";

    public static final String REGISTER_TYPE_MULTICAST = "multicast";

    public static final String REGISTER_TYPE_REDIS = "redis";
}
