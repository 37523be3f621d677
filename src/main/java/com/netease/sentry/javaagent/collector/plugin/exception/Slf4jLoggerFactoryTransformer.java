/*
 * Records the slf4j API jar version when org.slf4j.LoggerFactory is loaded and returns the class
 * bytes unchanged.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.Util;

import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

public class Slf4jLoggerFactoryTransformer implements NamedTransformer {

    @Override
    public Set<String> getNames() {
        // A new set is built on each call, so callers cannot change shared state through it.
        Set<String> namesSet = new HashSet<String>();
        namesSet.add("org/slf4j/LoggerFactory");
        return namesSet;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
        ExceptionCollector.setSlf4jApiVersion(version);
        return classfileBuffer;
    }

}
