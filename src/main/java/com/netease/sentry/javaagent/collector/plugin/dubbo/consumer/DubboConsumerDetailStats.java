/*
 * Per-method consumer call stats; only the exception matcher collector name, "dubbo", is
 * overridden.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.consumer;

import com.netease.sentry.javaagent.collector.stats.vo.SectionStatsVo;

public class DubboConsumerDetailStats extends SectionStatsVo {

    @Override
    protected String getExceptionMatcherCollectorName() {
        return "dubbo";
    }
}
