/*
 * Builds one status row on each call, covering the trace switches, the run states of the gather
 * and log pipelines, their queue capacity and current size, the gather thread count and the entry
 * counts. Both counters are read with getAndSet(0), so each row reports only the entries since the
 * previous call, and a second call in a row reports zero. The same map instance is overwritten and
 * returned every time, so a caller holding an earlier row sees it change.
 */
package com.netease.sentry.javaagent.collector.plugin.trace;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.trace.TraceConfig;
import com.netease.sentry.javaagent.trace.TraceInfoCollector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceInfoAggregator extends NonePrimaryKeyAggregator {
	
	
	/**
	 * Reused across calls rather than rebuilt, so every key is rewritten on each constructItemRow.
	 */
	private Map<String,Object> row = new ConcurrentHashMap<String,Object>(11);
	
	@Override
	public String getModelName() {
		return "info";
	}
	
	@Override
	public Map<String, Object> constructItemRow() {
		row.put("app_trace_enale", this.getStateDesc(ConfigManager.trace));
		row.put("cluster_trace_switch", this.getStateDesc(TraceConfig.clusterTraceEnale()));
		row.put("gather_state", this.getStateExpr(TraceInfoCollector.runState()));
		row.put("gather_count", TraceInfoCollector.entryCount.getAndSet(0L));
		row.put("gather_queue_capacity", TraceInfoCollector.queueCapacity());
		row.put("gather_queue_current", TraceInfoCollector.queueCurrentSize());
		row.put("gather_thread_count", TraceInfoCollector.getGatherThreadCount());
		row.put("log_state", this.getStateExpr(TraceInfoCollector.logRunState()));
		row.put("log_count", TraceInfoCollector.getLogCount().getAndSet(0L));
		row.put("log_queue_capacity", TraceInfoCollector.logQueueCapacity());
		row.put("log_queue_current", TraceInfoCollector.logQueueCurrentSize());
		return row;
	}
	
	/**
	 * Maps states 0, 1 and 2 to labels with the number appended, for example 2 becomes 停止(2). Any
	 * other value yields the empty string rather than null.
	 */
	private String getStateExpr(int state){
		String str = "";
		if(0 == state){
			str = "未初始化(" + state + ")";
		}
		if(1 == state){
			str = "正在运行(" + state + ")";
		}
		if(2 == state){
			str = "停止(" + state + ")";
		}
		return str;
	}
	
	/**
	 * Turns a switch into one of two fixed labels, 开启 for true and 关闭 for false.
	 */
	private String getStateDesc(boolean state){
		if(state){
			return "开启";
		}else{
			return "关闭";
		}
	}
	
}
