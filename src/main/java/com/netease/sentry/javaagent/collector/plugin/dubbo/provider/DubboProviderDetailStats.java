/*
 * Section statistics for per-method Dubbo provider calls; it differs from the base only by
 * returning "dubbo" from the exception-matcher collector name hook.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.provider;

import com.netease.sentry.javaagent.collector.stats.vo.SectionStatsVo;

/**
 * 用于收集dubbo提供者的方法统计数据
 * 
 *
 */
public class DubboProviderDetailStats extends SectionStatsVo {
    
    @Override
    protected String getExceptionMatcherCollectorName() {
        return "dubbo";
    }
    
    
}
