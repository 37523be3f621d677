/*
 * Adds nothing to MessageStat; its distinct type keys per-topic stats.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

public class TopicStat extends MessageStat {

}
