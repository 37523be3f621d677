/*
 * Writes each pointcut string passed to generateLog as an INFO message through a
 * CollectorLogFactory logger for this class.
 */
package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;

import java.util.logging.Logger;

public class ByteCodeLog {
	private static Logger LOG = CollectorLogFactory.getLogger(ByteCodeLog.class);
	
	public static void generateLog(String pointcut) {
		LOG.info(pointcut);
	}
}
