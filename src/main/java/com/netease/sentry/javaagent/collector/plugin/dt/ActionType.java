package com.netease.sentry.javaagent.collector.plugin.dt;

/**
 * Whether a client method is reported by default as a single-key call or as a batch call.
 */
public enum ActionType {
    single,
    batch
}
