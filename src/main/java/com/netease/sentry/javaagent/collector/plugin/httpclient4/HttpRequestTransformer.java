/*
 * Runs when the HttpRequest type is loaded and records the version of the jar it came from as the
 * HttpCore version. It returns the class bytes unchanged, so it only observes loading.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.Util;

import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

public class HttpRequestTransformer implements NamedTransformer {

    public HttpRequestTransformer() {

    }

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/http/HttpRequest");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {

        // The version is derived from the protection domain of the loading class.
        String version = Util.getJarVersionFromProtectionDomain(protectionDomain);

        HttpClient4Collector.setHttpCoreVersion(version);

        return classfileBuffer;
    }
}
