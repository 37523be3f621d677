/*
 * Keeps one eagerly created instance, and its static initializer adds a single
 * TraceInfoAggregator, so loading the class wires the aggregator. The empty init() exists so that
 * calling it forces that class loading.
 */
package com.netease.sentry.javaagent.collector.plugin.trace;

import com.netease.sentry.javaagent.collector.api.Collector;

/**
 * 
 * <p>
 * Description:trace采集器
 * 
 */
public class TraceCollector extends Collector {
	
	public static TraceCollector traceCollector = new TraceCollector();
	
	private static TraceInfoAggregator aggr = new TraceInfoAggregator();
	
	static{
		traceCollector.addModelAggregator(aggr);
	}
	
	public static void init(){
	}
	
	private TraceCollector(){
	
	}
	
	@Override
	public String getCollectorName(){
		return "TraceBaseInfo";
	}
	
}
