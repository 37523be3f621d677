/*
 * Adds latency histograms to the base call statistics: five coarse buckets over the full range and
 * five fine buckets that split 100–999 ms. Both onFinally variants let StatsBase update the shared
 * counters first. They then bump one coarse bucket and, for 100–999 ms, one fine bucket. harvest
 * copies the base snapshot and drains every bucket, so each snapshot covers calls since the
 * previous one.
 */
package com.netease.sentry.javaagent.collector.stats;

import java.util.concurrent.atomic.AtomicInteger;

public class SectionStats extends StatsBase
{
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
	
	@Override
	public long onFinally(long start)
	{
		long end = super.onFinally(start);
		long time = end-start;
		// Truncates nanoseconds to whole milliseconds: 250,000,000 ns becomes 250 ms, incrementing
		// ms100_1000 and ms200_300, while 9,999,999 ns becomes 9 ms and lands in ms0_10.
		time /= 1000000L;
		if(time < 10L)
		{
			ms0_10.incrementAndGet();
		}
		else if(time < 100L)
		{
			ms10_100.incrementAndGet();
		}
		else if(time < 1000L)
		{
			ms100_1000.incrementAndGet();
			if (100<=time && time <200) {
				ms100_200.incrementAndGet();
			} else if(200<=time && time <300) {
				ms200_300.incrementAndGet();
			} else if(300<=time && time <500) {
				ms300_500.incrementAndGet();
			} else if(500<=time && time <700) {
				ms500_700.incrementAndGet();
			} else if(700<=time && time <1000) {
				ms700_1000.incrementAndGet();
			}
		}
		else if(time < 10000L)
		{
			s1_10.incrementAndGet();
		}
		else
		{
			s10_n.incrementAndGet();
		}
		// Returns elapsed milliseconds, whereas StatsBase.onFinally returns the end timestamp.
		return time;
	}
	
	@Override
	public void onFinallyWithTimeUsed(long used)
	{
		super.onFinallyWithTimeUsed(used);
		// Same bucketing for a duration the caller measured itself, given in nanoseconds as the
		// base total expects.
		used /= 1000000L;
		if(used < 10L)
		{
			ms0_10.incrementAndGet();
		}
		else if(used < 100L)
		{
			ms10_100.incrementAndGet();
		}
		else if(used < 1000L)
		{
			ms100_1000.incrementAndGet();
			
			if (100<=used && used <200) {
				ms100_200.incrementAndGet();
			} else if(200<=used && used <300) {
				ms200_300.incrementAndGet();
			} else if(300<=used && used <500) {
				ms300_500.incrementAndGet();
			} else if(500<=used && used <700) {
				ms500_700.incrementAndGet();
			} else if(700<=used && used <1000) {
				ms700_1000.incrementAndGet();
			}
		}
		else if(used < 10000L)
		{
			s1_10.incrementAndGet();
		}
		else
		{
			s10_n.incrementAndGet();
		}
	}
	
	@Override
	public SectionStatsValue harvest()
	{
		StatsBaseValue sv = super.harvest();
		// Null means no call finished since the last harvest; the buckets are then left undrained.
		if(sv != null)
		{
			SectionStatsValue v = new SectionStatsValue();
			v.setInvokeCount(sv.getInvokeCount());
			v.setRunningCount(sv.getRunningCount());
			v.setCocurrentMax(sv.getConcurrentMax());
			v.setErrorCount(sv.getErrorCount());
			v.setLastError(sv.getLastError());
			v.setMaxTime(sv.getMaxTime());
			v.setTotalTime(sv.getTotalTime());
			
			// getAndSet(0) reads and resets each counter atomically, so a concurrent increment
			// falls into either this snapshot or the next.
			v.setMs0_10(ms0_10.getAndSet(0));
			v.setMs10_100(ms10_100.getAndSet(0));
			v.setMs100_1000(ms100_1000.getAndSet(0));
			v.setS1_10(s1_10.getAndSet(0));
			v.setS10_n(s10_n.getAndSet(0));
			
			v.setMs100_200(ms100_200.getAndSet(0));
			v.setMs200_300(ms200_300.getAndSet(0));
			v.setMs300_500(ms300_500.getAndSet(0));
			v.setMs500_700(ms500_700.getAndSet(0));
			v.setMs700_1000(ms700_1000.getAndSet(0));
			
			return v;
		}
		return null;
	}
	
}
