/*
 * Transformer that declares its target class names up front through getNames and transforms the
 * given class bytes, possibly throwing.
 */
package com.netease.sentry.javaagent.collector;

import java.security.ProtectionDomain;
import java.util.Set;

public interface NamedTransformer extends SentryBytecodeTransformer {

	byte[] transform(	ClassLoader loader, String className, Class<?> classBeingRedefined,ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception;
	
	Set<String> getNames();
}
