package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.collector.config.ConfigManager;

/**
 * The cluster name this agent reports in: the one the master gave on the last good heartbeat,
 * else the configured one, else Constants.UNKOWN.
 */
public class SystemUtil {

	private static volatile String clusterName;

	public static String getClusterName() {
		String name = clusterName;
		if (StringUtils.isBlank(name)) {
			name = ConfigManager.getClusterName();
		}
		return StringUtils.isBlank(name) ? Constants.UNKOWN : name;
	}

	public static void setClusterName(String name) {
		clusterName = name;
	}
}
