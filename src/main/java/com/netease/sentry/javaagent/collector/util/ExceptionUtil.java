package com.netease.sentry.javaagent.collector.util;

public class ExceptionUtil {

	/**
	 * Stack traces kept in rows are cut to this many characters.
	 */
	public static final int MAX_STACK_TRACE_LENGTH = 4096;

	public static String getThrowableStackTrace(Throwable t) {
		return StringUtils.toString(t);
	}

	public static String getLimitedStackTrace(String stackTrace) {
		if (stackTrace == null || stackTrace.length() <= MAX_STACK_TRACE_LENGTH) {
			return stackTrace;
		}
		return stackTrace.substring(0, MAX_STACK_TRACE_LENGTH);
	}
}
