/*
 * Adds nothing to MessageStat and serves as PartitionAggregator's value type.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

public class PartitionStat extends MessageStat {
}
