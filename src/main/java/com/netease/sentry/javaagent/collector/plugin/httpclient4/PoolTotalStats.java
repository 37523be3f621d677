/*
 * Fixed snapshot of one connection pool's leased, pending and available connection counts and its
 * maximum, tagged with the pool it came from.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

/**
 * Connection counts of one pool, built by the method woven into PoolingHttpClientConnectionManager.
 */
public class PoolTotalStats {
	/**
	 * Hex identity hash of the manager, shared by its total row and all its route rows so they can
	 * be matched.
	 */
	private final Object poolId;
	private final int leased;
	private final int pending;
	private final int available;
	private final int max;

	public PoolTotalStats(Object poolId, int leased, int pending, int available, int max) {
		this.poolId = poolId;
		this.leased = leased;
		this.pending = pending;
		this.available = available;
		this.max = max;
	}

	public Object getPoolId() {
		return poolId;
	}

	public int getLeased() {
		return leased;
	}

	public int getPending() {
		return pending;
	}

	public int getAvailable() {
		return available;
	}

	public int getMax() {
		return max;
	}
}
