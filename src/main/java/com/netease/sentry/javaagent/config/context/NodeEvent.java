/*
 * Abstract base for node events: the source must be a Node, and EventObject rejects a null source.
 */
package com.netease.sentry.javaagent.config.context;

import com.netease.sentry.javaagent.config.net.Node;

import java.util.EventObject;

public abstract class NodeEvent extends EventObject {
	private static final long serialVersionUID = 4379643054535838038L;

	public NodeEvent(Node source) {
		super(source);
	}
}
