package com.netease.sentry.javaagent.collector.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ConcurrentUtil {

	/**
	 * Raises the value to v when v is larger; true when this call raised it.
	 */
	public static boolean setMaxValue(AtomicInteger value, int v) {
		int old;
		while (v > (old = value.get())) {
			if (value.compareAndSet(old, v)) {
				return true;
			}
		}
		return false;
	}

	public static boolean setMaxValue(AtomicLong value, long v) {
		long old;
		while (v > (old = value.get())) {
			if (value.compareAndSet(old, v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lowers the value to v when v is smaller; true when this call lowered it.
	 */
	public static boolean setMinValue(AtomicLong value, long v) {
		long old;
		while (v < (old = value.get())) {
			if (value.compareAndSet(old, v)) {
				return true;
			}
		}
		return false;
	}
}
