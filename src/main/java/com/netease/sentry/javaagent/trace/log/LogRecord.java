/*
 * Sends error messages, with an optional throwable, to a CollectorLogFactory java.util.logging
 * Logger at SEVERE level.
 */
package com.netease.sentry.javaagent.trace.log;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogRecord {
	private static Logger logger = CollectorLogFactory.getLogger(LogRecord.class);
	public static void printError(String message){
		logger.log(Level.SEVERE,message);
	}
	
	public static void printError(String message,Throwable e){
		logger.log(Level.SEVERE,message, e);
	}
}
