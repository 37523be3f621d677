/*
 * Counts calls and failed calls to master and config servers, fed by OpClientCollector, and
 * reports them under invokest. Each row holds the counts since the previous row, with all four
 * keys present and set to zero when nothing happened.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RunstAggregator extends NonePrimaryKeyAggregator {

	private AtomicInteger invokeMasterCount = new AtomicInteger(0);

	private AtomicInteger invokeConfigCount = new AtomicInteger(0);

	private AtomicInteger invokeMasterErrorCount = new AtomicInteger(0);

	private AtomicInteger invokeConfigErrorCount = new AtomicInteger(0);

	public void incrementInvokeMasterError() {
		invokeMasterErrorCount.incrementAndGet();
	}

	public void incrementInvokeConfigServerError() {
		invokeConfigErrorCount.incrementAndGet();
	}

	@Override
	public String getModelName() {
		return "invokest";
	}

	@Override
	public Map<String, Object> constructItemRow() {
		Map<String, Object> r = new HashMap<>(4);
		// Each counter is read and zeroed separately, so an increment that lands between two reads
		// is counted in the next row rather than lost.
		r.put("invokeMasterCount", invokeMasterCount.getAndSet(0));
		r.put("invokeMasterErrorCount", invokeMasterErrorCount.getAndSet(0));
		r.put("invokeConfigCount", invokeConfigCount.getAndSet(0));
		r.put("invokeConfigErrorCount", invokeConfigErrorCount.getAndSet(0));
		return r;
	}

	public void incrementInvokeMaster() {
		invokeMasterCount.incrementAndGet();
	}

	public void incrementInvokeConfigServer() {
		invokeConfigCount.incrementAndGet();
	}

}
