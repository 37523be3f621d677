/*
 * Transformer without a fixed set of names: classNameMatch decides per class name, and its result
 * is passed back into transform as matchResult.
 */
package com.netease.sentry.javaagent.collector;

import java.security.ProtectionDomain;

public interface NoneNamedTransformer  extends SentryBytecodeTransformer {

	/**
	 * 根据类名检查当前处理的类是否需要匹配
	 */
	Object classNameMatch(String className);
	
	byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer,Object matchResult) throws Exception;

}
