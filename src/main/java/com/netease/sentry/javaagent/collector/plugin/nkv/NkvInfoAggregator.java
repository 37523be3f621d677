/*
 * Reports the nkv client version as the single row of the "info" model. The version is set through
 * NkvClientCollector.setNkvClientVersion and kept until replaced.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class NkvInfoAggregator extends NonePrimaryKeyAggregator {
	private String nkvClientVersion;
	@Override
	public String getModelName() {
		return "info";
	}

	@Override
	public Map<String, Object> constructItemRow(){
		Map<String,Object> row = new HashMap<>();
		// With no version set the row is empty rather than carrying a null value.
		if (nkvClientVersion!=null){
			row.put("nkvClientVersion",nkvClientVersion);
		}
		return row;
	}

	public String getNkvClientVersion() {
		return nkvClientVersion;
	}

	public void setNkvClientVersion(String nkvClientVersion) {
		this.nkvClientVersion = nkvClientVersion;
	}
}
