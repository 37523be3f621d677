/*
 * Builds a HashMap by chained put calls. A repeated key keeps its last value, and build returns
 * the same map each time.
 */
package com.netease.sentry.javaagent.collector.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

	public static class Builder<K, V> {
		private final Map<K, V> map = new HashMap<K, V>();

		public Builder<K, V> put(K key, V value) {
			map.put(key, value);
			return this;
		}

		public Map<K, V> build() {
			return map;
		}
	}
}
