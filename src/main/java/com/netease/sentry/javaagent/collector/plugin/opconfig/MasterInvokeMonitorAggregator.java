/*
 * Failure monitor for master-server calls, reported under masterInfos.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

public class MasterInvokeMonitorAggregator extends BaseMonitorAgg {

	@Override
	public String getModelName() {
		return "masterInfos";
	}

}
