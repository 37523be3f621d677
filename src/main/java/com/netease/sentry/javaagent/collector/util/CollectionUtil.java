/*
 * Collection checks that treat null like an empty collection, and a varargs helper that builds a
 * HashSet, where duplicate items collapse and input order is lost.
 */
package com.netease.sentry.javaagent.collector.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CollectionUtil {

	public static Set<String> asSet(String... items) {
		return new HashSet<String>(Arrays.asList(items));
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}
}
