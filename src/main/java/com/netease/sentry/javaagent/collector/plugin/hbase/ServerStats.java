/*
 * Accumulates per-server call metrics from concurrent threads in atomic fields and hands them out
 * as a map, zeroing them as it goes. invokeTimeUsed takes nanoseconds: it adds them to the total
 * and the maximum, then counts the call in one millisecond bucket. onException counts errors and
 * keeps the first stack trace. harvest reads and resets every value with getAndSet.
 */
package com.netease.sentry.javaagent.collector.plugin.hbase;

import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ServerStats {
	private AtomicInteger invokeCount = new AtomicInteger(0);
	private AtomicInteger errorCount = new AtomicInteger(0);
	private AtomicLong totalUsedTime = new AtomicLong(0);
	private AtomicLong maxUsedTime = new AtomicLong(0);
	/**
	 * Bucket bounds in whole milliseconds are [0,10), [10,100), [100,1000), [1000,10000) and 10000
	 * or more.
	 */
	public final AtomicInteger r_ms0_10 = new AtomicInteger(0);
	public final AtomicInteger r_ms10_100 = new AtomicInteger(0);
	public final AtomicInteger r_ms100_1000 = new AtomicInteger(0);
	public final AtomicInteger r_s1_10 = new AtomicInteger(0);
	public final AtomicInteger r_s10_n = new AtomicInteger(0);
	private AtomicReference<String> errorMessage = new AtomicReference<String>();
	
	public void invokeCountIncrement() {
		invokeCount.incrementAndGet();
	}
	
	public void onException(Throwable e) {
		if (null == e)
			return;
		errorCount.getAndIncrement();
		// Only the first stack trace is kept until harvest resets it to null; later errors only
		// raise errorCount.
		if (errorMessage.get() == null) {
			String s = ExceptionUtil.getThrowableStackTrace(e);
			errorMessage.set(s);
		}
	}
	
	public void invokeTimeUsed(long timeUsed) {
	  totalUsedTime.getAndAdd(timeUsed);
	  ConcurrentUtil.setMaxValue(maxUsedTime, timeUsed);
	  // Integer division truncates: 9,999,999 ns becomes 9 ms and lands in r_ms0_10, while
	  // 25,000,000 ns becomes 25 ms and lands in r_ms10_100.
	  timeUsed = timeUsed / 1000000;
	  if (timeUsed < 10) {
		  r_ms0_10.incrementAndGet();
	  } else if (timeUsed < 100) {
		  r_ms10_100.incrementAndGet();
	  } else if (timeUsed < 1000) {
		  r_ms100_1000.incrementAndGet();
	  } else if (timeUsed < 10000) {
		  r_s1_10.incrementAndGet();
	  } else {
		  r_s10_n.incrementAndGet();
	  }
	}

	public AtomicInteger getInvokeCount() {
		return invokeCount;
	}

	public AtomicInteger getErrorCount() {
		return errorCount;
	}

	public AtomicLong getMaxUsedTime() {
		return maxUsedTime;
	}

	public AtomicReference<String> getErrorMessage() {
		return errorMessage;
	}
	
	public AtomicLong getTotalUsedTime() {
		return totalUsedTime;
	}

	public Map<String, Object> harvest() {
		// With no invocations since the last harvest, an empty map is returned and the other
		// counters are left as they are.
		if (getInvokeCount().get() == 0) {
			return Collections.EMPTY_MAP;
		}

		Map<String, Object> m = new HashMap<String, Object>();
		m.put("invokeCount", getInvokeCount().getAndSet(0));
		// Nanosecond totals are converted to milliseconds with truncation, so 1,500,000 ns is
		// reported as 1.
		m.put("invokeCountTime", getTotalUsedTime().getAndSet(0) / 1000000);
		m.put("invokeMaxTime", getMaxUsedTime().getAndSet(0) / 1000000);
		m.put("invokeErrorCount", getErrorCount().getAndSet(0));
		m.put("errorMessage", getErrorMessage().getAndSet(null));
		m.put("ms0_10", r_ms0_10.getAndSet(0));
		m.put("ms10_100", r_ms10_100.getAndSet(0));
		m.put("ms100_1000", r_ms100_1000.getAndSet(0));
		m.put("s1_10", r_s1_10.getAndSet(0));
		m.put("s10_n", r_s10_n.getAndSet(0));
		return m;
	}
}
