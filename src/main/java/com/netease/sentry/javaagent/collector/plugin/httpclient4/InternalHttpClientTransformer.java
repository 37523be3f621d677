/*
 * Instruments InternalHttpClient, the client that HttpClient 4.3+ builders create, by wrapping
 * doExecute(HttpHost, HttpRequest, HttpContext) with
 * AbstractHttpClientTransformer.createProxyMethod. Loading this class also registers the
 * HttpClient 4 collector when it is enabled in the configuration, and records the library version
 * taken from the class's protection domain.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.CollectionUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.Set;
import java.util.logging.Logger;

/**
 * 拦截HttpClient 4.3+ InternalHttpClient(HttpClients.createDefault()/HttpClientBuilder)的doExecute调用
 */
public class InternalHttpClientTransformer implements NamedTransformer {
	private static Logger LOG = CollectorLogFactory.getLogger(InternalHttpClientTransformer.class);

	@Override
	public Set<String> getNames() {
		return CollectionUtil.asSet("org/apache/http/impl/client/InternalHttpClient");
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
		LOG.info("into InternalHttpClientTransformer.......");
		// Registration is done here, when the class is loaded, so the collector is only registered
		// if enabled at that point.
		if (ConfigManager.isHttpClient4Enable()) {
			CollectorsToRegister.register(HttpClient4Collector.instance.getCollectorName());
		}
		// Set on every transform, whether or not the collector is enabled.
		HttpClient4Collector.setHttpClientVersion(Util.getJarVersionFromProtectionDomain(protectionDomain));

		ClassPool pool = ClassPool.getDefault();
		CtClass cls = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
		// These types must match the declared doExecute signature exactly; otherwise
		// getDeclaredMethod throws NotFoundException and the transform fails.
		CtClass[] params = JavassistUtil.getCtClasses(loader, "org.apache.http.HttpHost", "org.apache.http.HttpRequest",
				"org.apache.http.protocol.HttpContext");
		// getDeclaredMethod looks only at methods declared in InternalHttpClient itself, not
		// inherited ones.
		CtMethod method = cls.getDeclaredMethod("doExecute", params);
		AbstractHttpClientTransformer.createProxyMethod(method, cls, pool);
		LOG.info("interceptor added for InternalHttpClient.doExecute.......");
		return JavassistUtil.defrostAndToBytes(cls, true);
	}
}
