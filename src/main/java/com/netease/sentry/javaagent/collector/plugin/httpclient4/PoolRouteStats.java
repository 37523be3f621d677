package com.netease.sentry.javaagent.collector.plugin.httpclient4;

/**
 * Connection counts of one route of a pool.
 */
public class PoolRouteStats extends PoolTotalStats {
	private final Object route;

	public PoolRouteStats(Object poolId, Object route, int leased, int pending, int available, int max) {
		super(poolId, leased, pending, available, max);
		this.route = route;
	}

	public Object getRoute() {
		return route;
	}
}
