/*
 * Appends ExceptionCollector.clearContext() to an instrumented method. The true flag makes
 * Javassist run it as a finally block, so the per-thread guard is released even when the method
 * throws.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

/**
 * 
 * Helper to clear log context  
 */
public class ExceptionHelper {
	
	public static String after=ExceptionCollector.class.getName()+".clearContext();";
	
	public static void clearLogContext(CtMethod originMethod) throws CannotCompileException
	{
		originMethod.insertAfter(after,true);
	}

}
