/*
 * Callback for one node event type; E decides which events the multicaster delivers.
 */
package com.netease.sentry.javaagent.config.context;

import java.util.EventListener;

public interface NodeListener<E extends NodeEvent> extends EventListener {
	void onNodeEvent(E nodeEvent);
}
