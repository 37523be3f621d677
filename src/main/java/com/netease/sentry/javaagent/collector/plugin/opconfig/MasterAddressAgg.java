/*
 * Address aggregator whose rows are reported under the model masterAddress.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

public class MasterAddressAgg extends AddressBaseAgg {
	private static final String modelName = "masterAddress";

	@Override
	public String getModelName() {
		return modelName;
	}

}
