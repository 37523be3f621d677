/*
 * Address aggregator whose rows are reported under the model configAddress.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

public class ConfigAddressAgg extends AddressBaseAgg {
	private static final String modelName = "configAddress";

	@Override
	public String getModelName() {
		return modelName;
	}

}
