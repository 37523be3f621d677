/*
 * Plain holder for one harvested snapshot of StatsBase counters; times are whole milliseconds and
 * lastError is a string or null.
 */
package com.netease.sentry.javaagent.collector.stats;

public class StatsBaseValue
{
	private int runningCount;
	private int invokeCount;
	/**
	 * Sum of call durations in whole milliseconds, truncated from the nanosecond total at harvest.
	 */
	private int totalTime;
	private int errorCount;
	private int concurrentMax;
	private int maxTime;
	private String lastError;
	
	public int getInvokeCount()
	{
		return invokeCount;
	}
	
	public void setInvokeCount(int invokeCount)
	{
		this.invokeCount = invokeCount;
	}
	
	public int getTotalTime()
	{
		return totalTime;
	}
	
	public void setTotalTime(int totalTime)
	{
		this.totalTime = totalTime;
	}
	
	public int getErrorCount()
	{
		return errorCount;
	}
	
	public void setErrorCount(int errorCount)
	{
		this.errorCount = errorCount;
	}
	
	public int getConcurrentMax()
	{
		return concurrentMax;
	}
	
	/**
	 * Spelled setCocurrentMax but stores concurrentMax, which getConcurrentMax reads back; the
	 * harvest methods in this package call it by this name.
	 */
	public void setCocurrentMax(int cocurrentMax)
	{
		this.concurrentMax = cocurrentMax;
	}
	
	public int getMaxTime()
	{
		return maxTime;
	}
	
	public void setMaxTime(int maxTime)
	{
		this.maxTime = maxTime;
	}
	
	public String getLastError()
	{
		return lastError;
	}
	
	public void setLastError(String lastError)
	{
		this.lastError = lastError;
	}
	
	public int getRunningCount()
	{
		return runningCount;
	}
	
	public void setRunningCount(int runningCount)
	{
		this.runningCount = runningCount;
	}
	
}
