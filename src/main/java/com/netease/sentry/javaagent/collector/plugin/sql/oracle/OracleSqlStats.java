/*
 * Accumulates timing and error counters for intercepted SQL calls and hands them out as a map that
 * resets on each read. Callers report each call's duration in nanoseconds through onFinally and
 * any thrown error through onThrowable. harvest drains every counter back to zero and returns the
 * totals, with times in milliseconds. All counters are atomics, so callers can keep recording
 * while harvest runs, but each field is drained separately, so a row is not one snapshot taken
 * across all fields.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class OracleSqlStats {
	
	private AtomicInteger invokeCount = new AtomicInteger(0);
	/**
	 * Running sum of raw durations in nanoseconds; harvest converts it to milliseconds.
	 */
	public AtomicLong nanoTototal = new AtomicLong(0);

	private AtomicInteger errorCount = new AtomicInteger(0);

	/**
	 * Latency buckets in whole milliseconds, each upper bound exclusive: a call of exactly 10 ms
	 * lands in ms10_100, and one of 10000 ms or more lands in s10_n.
	 */
	public AtomicInteger ms0_10= new AtomicInteger(0);
	public AtomicInteger ms10_100 = new AtomicInteger(0);
	public AtomicInteger ms100_200 = new AtomicInteger(0);
	public AtomicInteger ms200_1000 = new AtomicInteger(0);
	public AtomicInteger s1_10= new AtomicInteger(0);
	public AtomicInteger s10_n = new AtomicInteger(0);
	private AtomicInteger maxTime = new AtomicInteger(0);
    public final AtomicReference<String> lastError = new AtomicReference<String>();

	public void onThrowable(Throwable t) {
		errorCount.incrementAndGet();
		// Only the first error's stack trace since the last harvest is kept; later errors only
		// raise errorCount.
		if (null == lastError.get()) {
			lastError.set(ExceptionUtil.getThrowableStackTrace(t));
		}

	}

	public void onFinally(long timeUsed) {
		invokeCount.incrementAndGet();
		nanoTototal.addAndGet(timeUsed);
		// Integer division truncates, so 9,999,999 ns becomes 9 ms and counts in ms0_10.
		int time = (int) (timeUsed / 1000000);
		ConcurrentUtil.setMaxValue(maxTime, time);
		if (time < 10) {
			ms0_10.incrementAndGet();
		} else if (time < 100) {
			ms10_100.incrementAndGet();
		} else if (time < 200) {
			ms100_200.incrementAndGet();
		} else if (time < 1000) {
			ms200_1000.incrementAndGet();
		} else if (time < 10000) {
			s1_10.incrementAndGet();
		} else {
			s10_n.incrementAndGet();
		}
	}

	public Map<String, Object> harvest() {
		Map<String, Object> csv = new HashMap<String, Object>(12);
		csv.put("invokeCount", invokeCount.getAndSet(0));
		// The sum is divided before the cast, so a total of 2,500,000 ns is reported as 2.
		csv.put("totalTime", (int) (nanoTototal.getAndSet(0) / 1000000));
		csv.put("errorCount", errorCount.getAndSet(0));
		csv.put("maxTime", maxTime.getAndSet(0));

		csv.put("ms0_10", ms0_10.getAndSet(0));
		csv.put("ms10_100", ms10_100.getAndSet(0));
		csv.put("ms100_200", ms100_200.getAndSet(0));
		csv.put("ms200_1000", ms200_1000.getAndSet(0));

		csv.put("s1_10", s1_10.getAndSet(0));
		csv.put("s10_n", s10_n.getAndSet(0));
		// Clearing lastError lets the first error of the next interval be captured.
		csv.put("lastError", lastError.getAndSet(null));

		return csv;
	}

}
