/*
 * Event carrying a connected Node; the multicaster delivers it only to listeners typed on this
 * exact class.
 */
package com.netease.sentry.javaagent.config.context;

import com.netease.sentry.javaagent.config.net.Node;

public class NodeConnectedEvent extends NodeEvent {
	private static final long serialVersionUID = 209416868850670458L;

	public NodeConnectedEvent(Node source) {
		super(source);
	}

}
