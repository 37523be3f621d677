package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.MapUtils;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Outgoing calls keyed by (url, method). One call runs on one thread from onStart to the first
 * onResponseClose; the host of the call is fed to HttpClient4Collector's host aggregator alongside.
 */
public class InvocationAggregator extends MultiPrimaryKeyAggregator<InvocationStats> {
	private static Logger LOG = CollectorLogFactory.getLogger(InvocationAggregator.class);

	private final ThreadLocal<InvocationStats> statsLocal = new ThreadLocal<InvocationStats>();
	private final ThreadLocal<Long> startLocal = new ThreadLocal<Long>();

	@Override
	protected int primaryKeyLength() {
		return 2;
	}

	@Override
	protected Class<InvocationStats> getValueType() {
		return InvocationStats.class;
	}

	@Override
	public String getModelName() {
		return "invocation";
	}

	@Override
	protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, InvocationStats stats) {
		InvocationStats.InvocationStatsValue v = stats.harvest();
		if (v == null) {
			return null;
		}
		return new MapUtils.Builder<String, Object>()
				.put("url", primaryKey.get(0))
				.put("method", primaryKey.get(1))
				.put("invokeCount", v.getInvokeCount())
				.put("totalTime", v.getTotalTime())
				.put("concurrentMax", v.getConcurrentMax())
				.put("errorCount", v.getErrorCount())
				.put("maxTime", v.getMaxTime())
				.put("lastError", v.getLastError())
				.put("ms0_10", v.getMs0_10())
				.put("ms10_100", v.getMs10_100())
				.put("ms100_1000", v.getMs100_1000())
				.put("ms100_200", v.getMs100_200())
				.put("ms200_300", v.getMs200_300())
				.put("ms300_500", v.getMs300_500())
				.put("ms500_700", v.getMs500_700())
				.put("ms700_1000", v.getMs700_1000())
				.put("s1_10", v.getS1_10())
				.put("s10_n", v.getS10_n())
				.put("responseCloseCount", v.getResponseCloseCount())
				.build();
	}

	/**
	 * A call already active on this thread keeps its state; a nested start is not counted.
	 */
	public void onStart(String hostUri, String url, String method) {
		if (statsLocal.get() != null || StringUtils.isBlank(url)) {
			return;
		}
		InvocationStats stats = getValue(url, method);
		startLocal.set(stats.onStart());
		statsLocal.set(stats);
		HttpClient4Collector.HOST_INVOCATION_AGGREGATOR.onStart(hostUri);
	}

	/**
	 * True when the throwable was counted against the call active on this thread.
	 */
	public boolean onThrowable(Throwable t) {
		InvocationStats stats = statsLocal.get();
		Long start = startLocal.get();
		if (stats == null || start == null) {
			return false;
		}
		stats.onThrowable(t, start);
		HttpClient4Collector.HOST_INVOCATION_AGGREGATOR.onThrowable(t);
		return true;
	}

	/**
	 * The address a counted call opens a connection to (none when it reuses a pooled one), in the
	 * debug log.
	 */
	public void onPreConnect(String ip, int port) {
		if (statsLocal.get() != null && ConfigManager.isDebugEnable()) {
			LOG.info("httpclient connect " + ip + ":" + port);
		}
	}

	/**
	 * Ends the call active on this thread; later calls for the same call find no state and do
	 * nothing.
	 */
	public void onResponseClose() {
		InvocationStats stats = statsLocal.get();
		Long start = startLocal.get();
		if (stats == null || start == null) {
			return;
		}
		try {
			stats.onResponseClose(start);
			HttpClient4Collector.HOST_INVOCATION_AGGREGATOR.onResponseClosed();
		} finally {
			statsLocal.remove();
			startLocal.remove();
		}
	}

	/**
	 * One "total" row summing the counters of all url/method rows.
	 */
	@Override
	public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
		if (collected == null || collected.isEmpty()) {
			return null;
		}
		SV total = new SV();
		for (Map<String, Object> row : collected) {
			total.invokeCount += (Integer) row.get("invokeCount");
			total.totalTime += (Integer) row.get("totalTime");
			total.errorCount += (Integer) row.get("errorCount");
			total.responseCloseCount += (Integer) row.get("responseCloseCount");
		}
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("invokeCount", total.invokeCount);
		row.put("totalTime", total.totalTime);
		row.put("errorCount", total.errorCount);
		row.put("responseCloseCount", total.responseCloseCount);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(row);
		Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
		result.put("total", rows);
		return result;
	}

	public static class SV {
		public int invokeCount;
		public int totalTime;
		public int errorCount;
		public int responseCloseCount;
	}
}
