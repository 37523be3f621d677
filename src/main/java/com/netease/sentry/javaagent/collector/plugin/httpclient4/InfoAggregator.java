/*
 * Reports a single row holding the HttpClient and HttpCore version strings set by the
 * transformers.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoAggregator extends AbstractAggregator {

	private String httpClientVersion;
	private String httpCoreVersion;

	@Override
	public List<Map<String, Object>> harvest() {
		// Nothing is reported until the client version is set; the core version may still be null
		// in the row. Fields are never cleared, so each harvest repeats the same row.
		if (httpClientVersion == null) {
			return null;
		}

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Map<String, Object> row = new HashMap<String, Object>();
		if (httpClientVersion != null) {
			row.put("httpClientVersion", httpClientVersion);
			row.put("httpCoreVersion", httpCoreVersion);
		}
		list.add(row);
		return list;
	}

	@Override
	public String getModelName() {
		return "info";
	}

	public void setHttpClientVersion(String httpClientVersion) {
		this.httpClientVersion = httpClientVersion;
	}

	public void setHttpCoreVersion(String httpCoreVersion) {
		this.httpCoreVersion = httpCoreVersion;
	}
}
