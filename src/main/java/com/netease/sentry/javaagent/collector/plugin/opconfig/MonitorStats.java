/*
 * Per-key failure state that concurrent callers share: a failure count and the first non-blank
 * message, both drained by BaseMonitorAgg when it builds a row.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MonitorStats {
	private AtomicInteger count = new AtomicInteger(0);
	private AtomicReference<String> errorMessage = new AtomicReference<>();

	public void exception(String exceptionMsg) {
		if (null == errorMessage.get() && false == StringUtils.isBlank(exceptionMsg)) {
			errorMessage.set(exceptionMsg);
		}
		// The count rises on every call, including calls whose message is blank or not kept.
		count.getAndIncrement();
	}

	public AtomicInteger getCount() {
		return count;
	}

	public AtomicReference<String> getErrorMessage() {
		return errorMessage;
	}

}
