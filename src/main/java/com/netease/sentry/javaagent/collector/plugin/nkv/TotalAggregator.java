/*
 * Plugin-wide totals for the "total" model: NkvClientCollector adds to these counters on every
 * single and batch call and every error. constructItemRow reports them and resets each to zero.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TotalAggregator extends NonePrimaryKeyAggregator {
	public AtomicInteger invokeCount = new AtomicInteger(0);
	/**
	 * Holds nanoseconds, converted when the row is built.
	 */
	public AtomicLong totalTime = new AtomicLong(0);
	public AtomicInteger errorCount = new AtomicInteger(0);

	@Override
	public String getModelName() {
		return "total";
	}

	@Override
	public Map<String, Object> constructItemRow(){
		Map<String,Object> row = new HashMap<>();
		row.put("invokeCount",invokeCount.getAndSet(0));
		// Truncating division: 7,400,000 ns is reported as 7 ms.
		row.put("totalTime", totalTime.getAndSet(0)/1000000);
		row.put("errorCount", errorCount.getAndSet(0));
	
		return row;
	}
	

}
