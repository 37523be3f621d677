/*
 * Per-cluster consumer call stats, with all behaviour inherited from SectionStatsSimpleVo.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.consumer;

import com.netease.sentry.javaagent.collector.stats.vo.SectionStatsSimpleVo;

public class DubboConsumerClusterStats extends SectionStatsSimpleVo {
}
