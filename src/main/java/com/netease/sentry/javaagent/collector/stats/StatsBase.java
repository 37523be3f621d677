/*
 * Thread-safe counters for one instrumented section, kept in atomics so many threads can record at
 * once. A call brackets itself with onStart or onStartWithoutTime and then onFinally or
 * onFinallyWithTimeUsed, which raise and lower runningCount. harvest drains the accumulated values
 * into a StatsBaseValue.
 */
package com.netease.sentry.javaagent.collector.stats;

import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class StatsBase
{
	public final AtomicInteger invokeCount = new AtomicInteger(0);
	public final AtomicInteger runningCount = new AtomicInteger(0);
	/**
	 * Sum of elapsed nanoseconds since the last harvest, which harvest converts to milliseconds.
	 */
	public final AtomicLong nanoTototal = new AtomicLong(0);
	public final AtomicInteger errorCount = new AtomicInteger(0);
	public final AtomicLong maxTime = new AtomicLong(0);
	public final AtomicReference<String> lastError = new AtomicReference<String>();
	public final AtomicInteger concurrentMax = new AtomicInteger(0);
	
	public long onStart()
	{
		long t = System.nanoTime();
		
		// runningCount after the increment is the current number of running calls, passed to
		// ConcurrentUtil.setMaxValue together with concurrentMax.
		int ic = runningCount.incrementAndGet();
		ConcurrentUtil.setMaxValue(concurrentMax, ic);
		
		return t;
	}
	
	public void onStartWithoutTime()
	{
		int ic = runningCount.incrementAndGet();
		ConcurrentUtil.setMaxValue(concurrentMax, ic);
	}
	
	public void onThrowable(Throwable t)
	{
		errorCount.incrementAndGet();
	}
	
	public long onFinally(long start)
	{
		long end = System.nanoTime();
		invokeCount.incrementAndGet();
		runningCount.decrementAndGet();
		
		long used = end-start;
		nanoTototal.addAndGet(used);
		ConcurrentUtil.setMaxValue(maxTime, used);
		
		return end;
	}
	
	public void onFinallyWithTimeUsed(long used)
	{
		invokeCount.incrementAndGet();
		runningCount.decrementAndGet();
		
		nanoTototal.addAndGet(used);
		ConcurrentUtil.setMaxValue(maxTime, used);
	}

	protected StatsBaseValue harvest()
	{
		int ic = invokeCount.getAndSet(0);
		if(ic > 0)
		{
			StatsBaseValue v = new StatsBaseValue();
			// runningCount is a live gauge, so it is read but not reset.
			v.setRunningCount(runningCount.get());
			v.setInvokeCount(ic);
			
			// Example: 3 calls of 1.5 ms each total 4,500,000 ns, reported as 4 ms after
			// truncation.
			v.setTotalTime((int)(nanoTototal.getAndSet(0)/1000000L));
			v.setErrorCount(errorCount.getAndSet(0));
			v.setCocurrentMax(concurrentMax.getAndSet(0));
			v.setMaxTime((int) (maxTime.getAndSet(0)/1000000L));
			
			v.setLastError(lastError.getAndSet(null));
			
			return v;
		}
		return null;
	}
	
}
