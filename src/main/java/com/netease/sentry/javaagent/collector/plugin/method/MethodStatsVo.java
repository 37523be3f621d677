/*
 * Section stats for Java methods; exception matching uses the collector name javaMethod.
 */
package com.netease.sentry.javaagent.collector.plugin.method;

import com.netease.sentry.javaagent.collector.stats.vo.SectionStatsVo;

public class MethodStatsVo extends SectionStatsVo {
    @Override
    protected String getExceptionMatcherCollectorName() {
        return "javaMethod";
    }

}
