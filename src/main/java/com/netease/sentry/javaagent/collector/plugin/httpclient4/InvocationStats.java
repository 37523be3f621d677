package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.stats.SectionStats;
import com.netease.sentry.javaagent.collector.stats.SectionStatsValue;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Section stats of one outgoing call key. A call ends when its response is closed, so every
 * finished call also counts one response close.
 */
public class InvocationStats extends SectionStats {

	public final AtomicInteger responseCloseCount = new AtomicInteger(0);

	/**
	 * Counts the error and keeps the first stack trace of the interval; the call itself ends in
	 * onResponseClose.
	 */
	public void onThrowable(Throwable t, long start) {
		super.onThrowable(t);
		if (t != null && lastError.get() == null) {
			lastError.compareAndSet(null, ExceptionUtil.getThrowableStackTrace(t));
		}
	}

	public void onResponseClose(long start) {
		onFinally(start);
		responseCloseCount.incrementAndGet();
	}

	/**
	 * Null when no call finished since the last harvest.
	 */
	@Override
	public InvocationStatsValue harvest() {
		SectionStatsValue sv = super.harvest();
		if (sv == null) {
			return null;
		}
		InvocationStatsValue v = new InvocationStatsValue();
		v.setInvokeCount(sv.getInvokeCount());
		v.setRunningCount(sv.getRunningCount());
		v.setCocurrentMax(sv.getConcurrentMax());
		v.setErrorCount(sv.getErrorCount());
		v.setLastError(sv.getLastError());
		v.setMaxTime(sv.getMaxTime());
		v.setTotalTime(sv.getTotalTime());
		v.setMs0_10(sv.getMs0_10());
		v.setMs10_100(sv.getMs10_100());
		v.setMs100_1000(sv.getMs100_1000());
		v.setS1_10(sv.getS1_10());
		v.setS10_n(sv.getS10_n());
		v.setMs100_200(sv.getMs100_200());
		v.setMs200_300(sv.getMs200_300());
		v.setMs300_500(sv.getMs300_500());
		v.setMs500_700(sv.getMs500_700());
		v.setMs700_1000(sv.getMs700_1000());
		v.setResponseCloseCount(responseCloseCount.getAndSet(0));
		return v;
	}

	public static class InvocationStatsValue extends SectionStatsValue {
		private int responseCloseCount;

		public int getResponseCloseCount() {
			return responseCloseCount;
		}

		public void setResponseCloseCount(int responseCloseCount) {
			this.responseCloseCount = responseCloseCount;
		}
	}
}
