/*
 * Holds one shared collector for the nkv client, the five aggregators it registers, and static
 * hooks that instrumented client code calls around each operation. A single-key call runs onStart
 * to get its action's stats map, then onThrowable if it fails, then onFinally; batch calls use the
 * onBatch trio the same way. The server address comes from a thread-local that
 * ServerManagerTransformer's injected code sets. Detail stats are recorded only when that address
 * is present, while totals and exception counts are updated on every call. Both finally hooks
 * clear the address afterwards.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.plugin.dt.ExceptionAggregator;

import java.util.List;
import java.util.Map;

public class NkvClientCollector extends Collector {
    public static NkvClientCollector instance = new NkvClientCollector();
    public static NkvDetailAggregator nkvDetailAggregator = new NkvDetailAggregator();
    public static ExceptionAggregator exceptionAggregator = new ExceptionAggregator();
    public static TotalAggregator totalAggregator = new TotalAggregator();
    public static NkvBatchAggregator nkvBatchAggregator = new NkvBatchAggregator();
    public static 	NkvInfoAggregator nkvInfoAggregator = new NkvInfoAggregator();
    static {
    	// Static fields are initialised in textual order before this block runs, so every
    	// aggregator already exists when it is registered with instance.
    	instance.addModelAggregator(nkvDetailAggregator);
    	instance.addModelAggregator(exceptionAggregator);
    	instance.addModelAggregator(totalAggregator);
    	instance.addModelAggregator(nkvBatchAggregator);
    	instance.addModelAggregator(nkvInfoAggregator);
    }

	@Override
	public String getCollectorName() {
		return "nkv";
	}
	@Override
	public  Map<String,List<Map<String,Object>>> afterHarvest( Map<String,List<Map<String,Object>>> collected){
		return null;
	}
	public static void setNkvClientVersion(String version){
		nkvInfoAggregator.setNkvClientVersion(version);
	}

	/**
	 * Returns null while the detail aggregator is disabled; callers hand whatever comes back to
	 * onThrowable and onFinally as statsmap.
	 */
	public static NkvStatsMap onStart(int resourceId){
		return nkvDetailAggregator.onStart(resourceId);
    }
    public static void onThrowable(Throwable t,NkvStatsMap statsmap){
    	// The address is only present if findDataServer or chooseInvalidServer returned non-null
    	// on this thread since the last clear; without it the failure is counted only in the
    	// exception and total aggregators.
    	String address = NkvAddressThreadLocal.getAddress();
    	if (address!=null){
        	nkvDetailAggregator.onThrowable(t, statsmap,address);
    	}
    	exceptionAggregator.onThrowable(t);
    	totalAggregator.errorCount.incrementAndGet();
    }
    public static void onFinally(long used, NkvStatsMap statsmap,
			boolean hit, Object noneHitKey){
    	String address = NkvAddressThreadLocal.getAddress();
    	if (address!=null){
    		nkvDetailAggregator.onFinally(used, statsmap,address, hit, noneHitKey);
    	}
    	// used is in nanoseconds: NkvStats buckets it against 3,000,000 for 3 ms, and
    	// TotalAggregator divides the sum by 1,000,000.
    	totalAggregator.invokeCount.incrementAndGet();
    	totalAggregator.totalTime.addAndGet(used);
    	// Cleared here and after batch calls, so a later call on this thread that finds no server
    	// is not charged to this one's.
    	NkvAddressThreadLocal.clearAddress();
    }

    /**
     * Batch calls skip the per-address map; their stats come from nkvBatchAggregator keyed only by
     * resourceId.
     */
    public static NkvStats onBatchStart(int resourceId){
		return nkvBatchAggregator.onBatchStart(resourceId);
    }
	public static void onBatchThrowable(Throwable t, NkvStats stats) {
		nkvBatchAggregator.onBatchThrowable(t, stats);
    	exceptionAggregator.onThrowable(t);
    	totalAggregator.errorCount.incrementAndGet();
	}
	public static void onBatchFinally(long used, NkvStats stats,
			boolean hit, Object noneHitKey) {
		nkvBatchAggregator.onBatchFinally(used, stats, hit, noneHitKey);
    	totalAggregator.invokeCount.incrementAndGet();
    	totalAggregator.totalTime.addAndGet(used);
    	// Clears the address for the same reason as onFinally.
    	NkvAddressThreadLocal.clearAddress();
	}

}
