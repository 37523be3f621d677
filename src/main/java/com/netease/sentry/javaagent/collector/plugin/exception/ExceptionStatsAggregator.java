/*
 * Groups ExceptionStats by a three-part key: exception type, logger name and log type. onError
 * obtains the stats for a key through getValue and records the call in it. constructItemRow drains
 * each entry when rows are built and skips keys with no calls since the last harvest.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ExceptionStatsAggregator extends MultiPrimaryKeyAggregator<ExceptionStats> {
	
	private static Logger LOG=CollectorLogFactory.getLogger(ExceptionStatsAggregator.class);

	protected Map<String, Object> constructItemRow(PrimaryKey key,
			ExceptionStats stats) {
		// Harvesting resets the stats, so each logged call appears in exactly one row.
		ExceptionStats.LogStatsValue v=stats.harvestAndReset();
		if(v==null)
		{
			return null;
		}
		Map<String,Object> row=new HashMap<String,Object>(7);
		row.put("exceptionType", key.get(0));
		// Position 1 of the key holds the logger name that ExceptionCollector passed in.
		row.put("className", key.get(1));
		row.put("logType", key.get(2));
		// messageTime is harvested but not included in the row.
		row.put("count", v.count);
		row.put("message", v.message);
		row.put("stackTrace", v.stackTrace);
		return row;
	}

	@Override
	protected Class<ExceptionStats> getValueType() {
		return ExceptionStats.class;
	}

	@Override
	protected int primaryKeyLength() {
		return 3;
	}
	
	public void onError(String exceptionType,String className,String logType,Object m,Throwable th)
	{
		// isEnable is inherited, and when it is false calls are dropped before any key is created.
		if(!isEnable)
		{
			return;
		}
		ExceptionStats stats=getValue(exceptionType,className,logType);
		stats.onLog(m, th);
	}

	@Override
	public String getModelName() {
		return "exception";
	}
}
