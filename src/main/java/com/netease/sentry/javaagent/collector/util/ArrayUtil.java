/*
 * Gives the length of an array, counting a null array as length zero.
 */
package com.netease.sentry.javaagent.collector.util;

public class ArrayUtil {

	public static int size(Object[] array) {
		return array == null ? 0 : array.length;
	}
}
