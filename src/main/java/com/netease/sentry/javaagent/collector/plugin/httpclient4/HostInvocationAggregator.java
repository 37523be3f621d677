/*
 * Collects invocation statistics per host URI and turns each host's stats into one report row.
 * onStart fetches the host's InvocationStats through getValue and keeps it, with the start value
 * it returns, in two thread-locals. onThrowable and onResponseClosed read those thread-locals, so
 * they only record anything when called on the same thread after onStart. onResponseClosed also
 * clears both thread-locals, ending the call.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class HostInvocationAggregator extends SinglePrimaryKeyAggregator<InvocationStats> {

	/**
	 * Per-thread start value returned by InvocationStats.onStart, paired with the stats object
	 * kept below.
	 */
	private ThreadLocal<Long> timeStartThreadLocal = new ThreadLocal<Long>();
	private ThreadLocal<InvocationStats> invocationStatsThreadLocal = new ThreadLocal<InvocationStats>();

	@Override
	protected Map<String, Object> constructItemRow(String hostUri, InvocationStats invocationStats) {
		if (invocationStats == null) {
			return null;
		}
		// harvest yields the accumulated values for this host; a null result produces no row for
		// it.
		InvocationStats.InvocationStatsValue value = invocationStats.harvest();
		if (value == null) {
			return null;
		}
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("hostUri", hostUri);
		row.put("invokeCount", value.getInvokeCount());
		row.put("totalTime", value.getTotalTime());
		row.put("maxTime", value.getMaxTime());
		row.put("errorCount", value.getErrorCount());
		row.put("ms0_10", value.getMs0_10());
		row.put("ms10_100", value.getMs10_100());
		row.put("ms100_1000", value.getMs100_1000());
		row.put("s1_10", value.getS1_10());
		row.put("s10_n", value.getS10_n());
		row.put("responseCloseCount", value.getResponseCloseCount());
		return row;
	}

	public void onStart(String hostUri) {
		if (StringUtils.isBlank(hostUri)) {
			return;
		}
		InvocationStats invocationStats = getValue(hostUri);
		invocationStatsThreadLocal.set(invocationStats);
		timeStartThreadLocal.set(invocationStats.onStart());
	}

	/**
	 * Leaves the thread-locals in place so that the later response close still finds and records
	 * the same call.
	 */
	public void onThrowable(Throwable t) {
		Long start = timeStartThreadLocal.get();
		InvocationStats invocationStats = invocationStatsThreadLocal.get();
		if (start != null && invocationStats != null) {
			invocationStats.onThrowable(t, start);
		}
	}

	public void onResponseClosed() {
		Long start = timeStartThreadLocal.get();
		InvocationStats invocationStats = invocationStatsThreadLocal.get();
		if (start != null && invocationStats != null) {
			invocationStats.onResponseClose(start);
		}
		// Cleared after recording, so a second close on this thread without a new onStart records
		// nothing.
		timeStartThreadLocal.remove();
		invocationStatsThreadLocal.remove();
	}

	@Override
	protected Class<InvocationStats> getValueType() {
		return InvocationStats.class;
	}

	@Override
	public String getModelName() {
		return "hostInvocation";
	}
}
