/*
 * Failure monitor for config-server calls, reported under configInfos.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

public class ConfigInvokeMonitorAggregator extends BaseMonitorAgg {

	@Override
	public String getModelName() {
		return "configInfos";
	}

}
