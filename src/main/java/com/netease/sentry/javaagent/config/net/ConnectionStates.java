/*
 * Tracks a ConnectionState per node id in a concurrent map; connecting(id) records CONNECTING,
 * replacing any earlier state.
 */
package com.netease.sentry.javaagent.config.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionStates {
	private Map<String, ConnectionState> states = new ConcurrentHashMap<String, ConnectionState>();

	public void disconnected() {
	}

	public void connecting(String id) {
		states.put(id, ConnectionState.CONNECTING);

	}

}
