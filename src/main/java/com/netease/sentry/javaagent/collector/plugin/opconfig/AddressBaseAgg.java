/*
 * Holds one address summary: setAllAddress stores the joined set as the single addressinfo entry,
 * and constructItemRow returns that same map until the next call.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AddressBaseAgg extends NonePrimaryKeyAggregator {

	Map<String, Object> r = new HashMap<>(1);

	public void setAllAddress(Set addressSet) {
		if (null != addressSet && !addressSet.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (Object obj : addressSet) {
				// Elements are joined with no separator, in the set's iteration order.
				builder.append(obj);
			}
			r.put("addressinfo", builder.toString());
		} else {
			r.clear();
		}

	}

	@Override
	public Map<String, Object> constructItemRow() {
		return r;
	}

}
