/*
 * Groups throwables under a two-part key made of the thrown class name and the class name of its
 * direct cause, or "NONE" when there is no cause, with one ExceptionStats per key held by
 * MultiPrimaryKeyAggregator. Each row adds exceptionType and clauseType to the fields from that
 * key's harvest.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * 异常
 */
public class ExceptionAggregator extends MultiPrimaryKeyAggregator<ExceptionStats> {

	@Override
	public String getModelName() {
		return "exception";
	}

	@Override
	protected Class<ExceptionStats> getValueType() {
		return ExceptionStats.class;
	}
	
	public void onError(Throwable t){
		String currentClassName = t.getClass().getName();
		// Only the direct cause is used: a RuntimeException wrapping an IOException is keyed
		// (java.lang.RuntimeException, java.io.IOException).
		Throwable c = t.getCause();
		String clauseClassName;
		if (c == null) {
			clauseClassName = "NONE";
		} else {
			clauseClassName = c.getClass().getName();
		}
		ExceptionStats stat = getValue(currentClassName, clauseClassName);
		stat.onError(t);
	}

	@Override
	protected int primaryKeyLength() {
		return 2;
	}

	@Override
	protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, ExceptionStats exceptionStats) {
		Map<String, Object> vv = exceptionStats.harvest();
		
		// A key with no errors since its last harvest yields a null row instead of a zero count.
		if (vv == null || vv.isEmpty()) return null;
		
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("exceptionType", primaryKey.get(0));
		row.put("clauseType", primaryKey.get(1));
		row.putAll(vv);

		return row;
	}
}
