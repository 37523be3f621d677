/*
 * Counts HTTP status codes per (url, code) and reports and resets each count at harvest.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;
import com.netease.sentry.javaagent.collector.plugin.url.StatusCodeStats;
import com.netease.sentry.javaagent.collector.util.MapUtils;

import java.util.Map;

/**
 * Counts the status codes the callers pass in (they leave out the successful ones), keyed by
 * (url, code).
 */
public class StatusCodeAggregator extends MultiPrimaryKeyAggregator<StatusCodeStats> {

	@Override
	protected int primaryKeyLength() {
		return 2;
	}

	@Override
	protected Class<StatusCodeStats> getValueType() {
		return StatusCodeStats.class;
	}

	@Override
	public String getModelName() {
		return "statusCode";
	}

	/**
	 * The code becomes a string key part, e.g. ("/a", 404) is stored under ("/a", "404").
	 */
	public void onStatusCode(String url, int code) {
		getValue(url, code + "").getCount().incrementAndGet();
	}

	@Override
	protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, StatusCodeStats stats) {
		// getAndSet(0) reads and clears in one step, so increments made during the harvest go into
		// the next interval and none are lost.
		long count = stats.getCount().getAndSet(0);
		// A key with no hits since the last harvest yields no row.
		if (count == 0) {
			return null;
		}
		return new MapUtils.Builder<String, Object>().put("url", primaryKey.get(0)).put("code", primaryKey.get(1))
				.put("count", count).build();
	}
}
