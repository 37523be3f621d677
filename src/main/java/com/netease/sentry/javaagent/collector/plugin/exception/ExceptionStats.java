/*
 * Holds the counts for one error key over one harvest interval. Every onLog call increments the
 * count, but only the first call after a reset captures a time, a message and a stack trace.
 * harvestAndReset hands that snapshot out and zeroes everything. Both methods are synchronized, so
 * a sample and the count it belongs to are never split across two harvests.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public class ExceptionStats {
	private static final int MAX_MESSAGE_LEN=4096;

	private static Logger LOG = CollectorLogFactory.getLogger(ExceptionStats.class);

	private AtomicInteger count = new AtomicInteger(0);
	private AtomicLong messageTime = new AtomicLong(0);
	private AtomicReference<String> message = new AtomicReference<String>();
	private AtomicReference<String> stackTrace = new AtomicReference<String>();

	public synchronized void onLog(Object m, Throwable th) {
		count.getAndIncrement();
		if (messageTime.get() == 0L) {
			// messageTime.get==0 表示该时间间隔内没有收集到消息
			messageTime.set(System.currentTimeMillis());
			String msg = null;
			// When the message object is null, the Throwable's own message is used instead, and
			// null stays null.
			if (m == null) {
				if (th != null) {
					msg = th.getMessage();
				}
			} else {
				msg = m.toString();
			}
			// Example: a 5000-character message is stored as its first 4096 characters.
			if (msg != null && msg.length() > MAX_MESSAGE_LEN) {
				msg = msg.substring(0, MAX_MESSAGE_LEN);
			}
			message.set(msg);
			// With no Throwable, stackTrace keeps the null left by the last harvest.
			if (th != null) {
				stackTrace.set(ExceptionUtil.getThrowableStackTrace(th));
			}
		}
	}

	public synchronized LogStatsValue harvestAndReset() {
		int c = count.getAndSet(0);
		// Null signals that nothing was logged since the last harvest.
		if (c <= 0) {
			return null;
		}
		LogStatsValue v = new LogStatsValue();
		v.count = c;
		v.message = message.getAndSet(null);
		v.messageTime = messageTime.getAndSet(0);
		v.stackTrace = stackTrace.getAndSet(null);
		return v;
	}

	public static class LogStatsValue {
		public int count;
		public String message;
		public long messageTime;
		public String stackTrace;
	}
}
