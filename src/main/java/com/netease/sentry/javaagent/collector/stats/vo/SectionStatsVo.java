/*
 * Full per-section statistics kept in atomics: call and running counts, total and max time, errors
 * with the first stack trace, peak concurrency, and coarse and fine latency buckets. A caller
 * pairs onStart with onFinally, passing the duration it measured in nanoseconds. Any onThrowable
 * overload in between counts an error unless the optional exception filter skips it. harvest
 * drains the counters into a map keyed by counter name, so each map covers calls since the
 * previous harvest.
 */
package com.netease.sentry.javaagent.collector.stats.vo;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;
import com.netease.sentry.javaagent.collector.util.DoNotChange;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public class SectionStatsVo
{
	private static final Logger LOGGER = CollectorLogFactory.getLogger(SectionStatsVo.class);
	
	public final AtomicInteger invokeCount = new AtomicInteger(0);
	public final AtomicInteger runningCount = new AtomicInteger(0);
	public final AtomicLong nanoTototal = new AtomicLong(0);
	public final AtomicInteger errorCount = new AtomicInteger(0);
	public final AtomicLong maxTime = new AtomicLong(0);
	/**
	 * Holds the first recorded stack trace since the last harvest; later errors only raise
	 * errorCount until harvest clears it.
	 */
	public final AtomicReference<String> lastError = new AtomicReference<String>();
	public final AtomicInteger concurrentMax = new AtomicInteger(0);

	public final AtomicInteger ms0_10       = new AtomicInteger(0); // [0, 10)
	public final AtomicInteger ms10_100     = new AtomicInteger(0);
	public final AtomicInteger ms100_1000   = new AtomicInteger(0);
	public final AtomicInteger s1_10        = new AtomicInteger(0);
	public final AtomicInteger s10_n        = new AtomicInteger(0);
	                                        
	public final AtomicInteger ms100_200   = new AtomicInteger(0);
	public final AtomicInteger ms200_300   = new AtomicInteger(0);
	public final AtomicInteger ms300_500   = new AtomicInteger(0);
	public final AtomicInteger ms500_700   = new AtomicInteger(0);
	public final AtomicInteger ms700_1000   = new AtomicInteger(0);
	
	@DoNotChange
	public void onStart()
	{
		// Takes no timestamp, unlike StatsBase.onStart; the caller times the call, and each
		// onFinally should follow an onStart because it lowers runningCount.
		int ic = runningCount.incrementAndGet();
		ConcurrentUtil.setMaxValue(concurrentMax, ic);
	}
	
	@DoNotChange
	public void onThrowable(Throwable t, boolean recordStackTrace)
	{
		if(skipException(t))
		{
			return;
		}
		
		errorCount.incrementAndGet();
		// With recordStackTrace false, only the count changes.
		if(recordStackTrace)
		{
			// The null check avoids building a stack trace string when one is already held, and
			// compareAndSet keeps only the first if threads race.
			if(lastError.get() == null)
			{
				String s = ExceptionUtil.getThrowableStackTrace(t);
				lastError.compareAndSet(null, s);
			}
		}
	}
	
	@DoNotChange
	public void onThrowable(Throwable t, String stackTrace)
	{
		if(skipException(t))
		{
			return;
		}
		
		errorCount.incrementAndGet();
		if(lastError.get() == null)
		{
			// Uses a stack trace the caller already rendered, stored through
			// ExceptionUtil.getLimitedStackTrace.
			lastError.compareAndSet(null, ExceptionUtil.getLimitedStackTrace(stackTrace));
		}
	}
	
	@DoNotChange
	public void onThrowable(Throwable t)
	{
		if(skipException(t))
		{
			return;
		}
		errorCount.incrementAndGet();
		if(lastError.get() == null)
		{
			String s = ExceptionUtil.getThrowableStackTrace(t);
			lastError.compareAndSet(null, s);
		}
	}
	
	/**
	 * Hook a subclass can override to name the collector whose exception matcher rules apply; this
	 * class returns null.
	 */
	protected String getExceptionMatcherCollectorName() 
	{
		return null;
	}

	private boolean skipException(Throwable t) 
	{
		// Skips only when the name passes StringUtils.isNotBlank and the configured matcher
		// rejects t for that name.
		return StringUtils.isNotBlank(getExceptionMatcherCollectorName()) && !ConfigManager.getExceptionMatcher().match(getExceptionMatcherCollectorName(), t);
	}
	
	public void onFinally(long timeUsed)
	{
		invokeCount.incrementAndGet();
		runningCount.decrementAndGet();
		nanoTototal.addAndGet(timeUsed);
		ConcurrentUtil.setMaxValue(maxTime, timeUsed);
		
		// Example: 650,000,000 ns truncates to 650 ms, counted in ms100_1000 and ms500_700.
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
			
			// The fine ranges split [100,1000) contiguously, so each call here lands in exactly
			// one of them.
			if (100<=timeUsed && timeUsed <200) {
				ms100_200.incrementAndGet();
			} else if(200<=timeUsed && timeUsed <300) {
				ms200_300.incrementAndGet();
			} else if(300<=timeUsed && timeUsed <500) {
				ms300_500.incrementAndGet();
			} else if(500<=timeUsed && timeUsed <700) {
				ms500_700.incrementAndGet();
			} else if(700<=timeUsed && timeUsed <1000) {
				ms700_1000.incrementAndGet();
			}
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
	
	public Map<String, Object> harvest()
	{
		int ic = invokeCount.getAndSet(0);
		// With no calls since the last harvest, null is returned and nothing else is drained.
		if(ic <= 0)
		{
			return  null;
		}
		
		Map<String, Object> v = new HashMap<String, Object>();
		
		v.put("invokeCount", ic);
		// runningCount is a live gauge, so it is read, not reset.
		v.put("runningCount",runningCount.get());
		v.put("totalTime", (int) (nanoTototal.getAndSet(0) / 1000000L));
		v.put("errorCount", errorCount.getAndSet(0));
		v.put("lastError", lastError.getAndSet(null));
		
		v.put("concurrentMax", concurrentMax.getAndSet(0));
		// maxTime stays in nanoseconds until here, where it is truncated to whole milliseconds.
		v.put("maxTime", (int) (maxTime.getAndSet(0) / 1000000L));
		
		v.put("ms0_10",ms0_10.getAndSet(0));
		v.put("ms10_100", ms10_100.getAndSet(0));
		v.put("ms100_1000", ms100_1000.getAndSet(0));
		v.put("s1_10", s1_10.getAndSet(0));
		v.put("s10_n", s10_n.getAndSet(0));
		
		v.put("ms100_200", ms100_200.getAndSet(0));
		v.put("ms200_300", ms200_300.getAndSet(0));
		v.put("ms300_500", ms300_500.getAndSet(0));
		v.put("ms500_700", ms500_700.getAndSet(0));
		v.put("ms700_1000", ms700_1000.getAndSet(0));
		
		return v;
	}
}
