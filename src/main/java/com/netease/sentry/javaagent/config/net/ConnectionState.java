/*
 * Three connection phases of a node: disconnected, connecting, connected.
 */
package com.netease.sentry.javaagent.config.net;

public enum ConnectionState {
	DISCONNECTED, CONNECTING, CONNECTED
}
