/*
 * Lighter per-section statistics: call count, total time, error count and the five coarse latency
 * buckets, with no running or concurrency tracking. onFinally takes a duration already measured in
 * nanoseconds. onThrowable counts only errors accepted by the configured exception matcher.
 * harvest drains everything into a map keyed by counter name.
 */
package com.netease.sentry.javaagent.collector.stats.vo;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.DoNotChange;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class SectionStatsSimpleVo
{
	private static final Logger LOGGER = CollectorLogFactory.getLogger(SectionStatsSimpleVo.class);
	
	public final AtomicInteger invokeCount = new AtomicInteger(0);
	public final AtomicLong nanoTototal = new AtomicLong(0);
	public final AtomicInteger errorCount = new AtomicInteger(0);
	
	public final AtomicInteger ms0_10       = new AtomicInteger(0); // [0, 10)
	public final AtomicInteger ms10_100     = new AtomicInteger(0);
	public final AtomicInteger ms100_1000   = new AtomicInteger(0);
	public final AtomicInteger s1_10        = new AtomicInteger(0);
	public final AtomicInteger s10_n        = new AtomicInteger(0);
	
	@DoNotChange
	public void onThrowable(Throwable t)
	{
		if(skipException(t))
		{
			LOGGER.info("skip "+this.getClass().getSimpleName()+" exception record");
			return;
		}
		errorCount.incrementAndGet();
	}

	private boolean skipException(Throwable t) 
	{
		// Returns true, so the error is not counted, when the configured exception matcher does
		// not accept t under a fixed collector name.
		return !ConfigManager.getExceptionMatcher().match("dubbo", t);
	}
	
	@DoNotChange
	public void onFinally(long timeUsed)
	{
		invokeCount.incrementAndGet();
		nanoTototal.addAndGet(timeUsed);
		
		// Truncated to whole milliseconds before bucketing; 1,500,000,000 ns becomes 1500 ms and
		// goes to s1_10.
		timeUsed /= 1000000L;
		if(timeUsed < 10L)
		{
			ms0_10.incrementAndGet();
		}
		else if(timeUsed < 100L)
		{
			ms10_100.incrementAndGet();
		}
		else if(timeUsed < 1000L)
		{
			ms100_1000.incrementAndGet();
		}
		else if(timeUsed < 10000L)
		{
			s1_10.incrementAndGet();
		}
		else
		{
			s10_n.incrementAndGet();
		}
	}
	
	@DoNotChange
	public Map<String, Object> harvest()
	{
		int ic = invokeCount.getAndSet(0);
		// No calls since the last harvest yields null and leaves the other counters undrained.
		if(ic <= 0)
		{
			return  null;
		}
		
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("invokeCount", ic);
		v.put("totalTime", (int) (nanoTototal.getAndSet(0) / 1000000L));
		v.put("errorCount", errorCount.getAndSet(0));
		v.put("ms0_10",ms0_10.getAndSet(0));
		v.put("ms10_100", ms10_100.getAndSet(0));
		v.put("ms100_1000", ms100_1000.getAndSet(0));
		v.put("s1_10", s1_10.getAndSet(0));
		v.put("s10_n", s10_n.getAndSet(0));

		return v;
	}
}
