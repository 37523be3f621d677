/*
 * Subclasses supply only a model name; failures arrive through addFailInvoke, collect in one
 * MonitorStats per three-part key, and constructItemRow drains each of them into a row.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts failed invocations per (sn, address, hostname) and keeps the first
 * non-blank error message of each reporting period.
 */
public abstract class BaseMonitorAgg extends MultiPrimaryKeyAggregator<MonitorStats> {

	public void addFailInvoke(int sn, String address, String hostname, String exceptionMsg) {
		// sn is turned into a string so that all three key parts are strings, matching the key
		// length of 3.
		MonitorStats ms = this.getValue(sn+"", address, hostname);
		ms.exception(exceptionMsg);
	}

	@Override
	protected int primaryKeyLength() {
		return 3;
	}

	@Override
	protected Map<String, Object> constructItemRow(PrimaryKey key, MonitorStats value) {
		// A key with no failures since its last row yields null instead of a row.
		if (0 == value.getCount().get()) {
			return null;
		}
		Map<String, Object> r = new HashMap<>(5);
		r.put("sn", key.get(0));
		r.put("address", key.get(1));
		r.put("hostname",key.get(2));
		// getAndSet resets count and message, e.g. messages "", "timeout", "refused" give
		// errorcount 3 and errorMessage "timeout", then restart from 0 and null.
		r.put("errorcount", value.getCount().getAndSet(0));
		r.put("errorMessage", value.getErrorMessage().getAndSet(null));
		return r;
	}

	@Override
	protected Class<MonitorStats> getValueType() {
		return MonitorStats.class;
	}

}
