package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live connection managers, each once. Woven into PoolingHttpClientConnectionManager: its
 * constructors add the manager, its shutdown removes it.
 */
public class PoolObjectHolder {

	private static final CopyOnWriteArrayList<Object> POOL_LIST = new CopyOnWriteArrayList<Object>();

	public static CopyOnWriteArrayList<Object> getPoolList() {
		return POOL_LIST;
	}

	public static void addPool(Object pool) {
		POOL_LIST.addIfAbsent(pool);
	}

	public static void removePool(Object pool) {
		POOL_LIST.remove(pool);
	}
}
