/*
 * Logs bytecode-related errors at WARNING level through a logger for the given class; the
 * Exception overload forwards to the Throwable one.
 */
package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;

import java.util.logging.Level;

public abstract class LogUtil {

	public static void logByteCodeError(Class clazz,String msg,Throwable error){
		CollectorLogFactory.getLogger(clazz).log(Level.WARNING, msg,error);
	}

	public static void logByteCodeError(Class clazz,String msg,Exception error){
		logByteCodeError(clazz,msg,(Throwable)error);
	}
}
