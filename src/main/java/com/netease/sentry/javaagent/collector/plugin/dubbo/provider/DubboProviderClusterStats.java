package com.netease.sentry.javaagent.collector.plugin.dubbo.provider;

import com.netease.sentry.javaagent.collector.stats.vo.SectionStatsSimpleVo;

/**
 * 按来源集群记录dubbo提供者的性能数据
 * 
 *
 */
public class DubboProviderClusterStats extends SectionStatsSimpleVo {
    
}
