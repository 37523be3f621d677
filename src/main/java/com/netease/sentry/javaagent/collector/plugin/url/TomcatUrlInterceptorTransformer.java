/*
 * Weaves Tomcat's StandardEngineValve so that each request reports to UrlStatsCollector. transform
 * announces the collector and records the server jar version, but only when a URL pattern is
 * configured. It then finds invoke(Request, Response) and passes it to addInterceptor.
 * addInterceptor builds three Javassist snippets and wraps the method with them: before code from
 * Helper, a catch that reports and rethrows, and a finally that reports the URI and status. The
 * rewrite happens whether or not a pattern exists.
 */
package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.UrlPattern;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.trace.enhance.TraceEnhance;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Rewrites Tomcat's StandardEngineValve.invoke(Request, Response), the first valve every request
 * passes, so that each request is timed and its final status (after error pages) counted.
 */
public class TomcatUrlInterceptorTransformer implements NamedTransformer {
	private static Logger LOG = CollectorLogFactory.getLogger(TomcatUrlInterceptorTransformer.class);

	@Override
	public Set<String> getNames() {
		Set<String> set = new HashSet<String>();
		// Uses the slash-separated internal class name, the form in which class-loading hooks name
		// classes.
		set.add("org/apache/catalina/core/StandardEngineValve");
		return set;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
		LOG.info("into TomcatUrlInterceptorTransformer...");

		UrlPattern pattern = ConfigManager.getUrlPattern();
		if (pattern != null) {
			CollectorsToRegister.register(UrlStatsCollector.instance.getCollectorName());
			String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
			UrlStatsCollector.setServerVersion(version);
		}

		ClassPool pool = ClassPool.getDefault();
		InputStream ins = new ByteArrayInputStream(classfileBuffer);
		CtClass cc = pool.makeClass(ins);
		// Request implements HttpServletRequest; Response has setHeader(String,String) and
		// getStatus().
		CtClass[] param = new CtClass[] {
				JavassistUtil.addToClassPathIfNotExist("org.apache.catalina.connector.Request", loader),
				JavassistUtil.addToClassPathIfNotExist("org.apache.catalina.connector.Response", loader) };
		// If Tomcat's invoke has a different signature, getDeclaredMethod throws
		// NotFoundException, which leaves transform.
		CtMethod m = cc.getDeclaredMethod("invoke", param);
		// Makes the servlet interface resolvable in the pool, so the woven calls on $1 can
		// compile.
		JavassistUtil.addToClassPathIfNotExist("javax.servlet.http.HttpServletRequest", loader);
		addInterceptor(m, cc);
		return JavassistUtil.defrostAndToBytes(cc, true);
	}

	private void addInterceptor(CtMethod method, CtClass clazz) throws CannotCompileException, NotFoundException {
		// $1 and $2 are the Request and Response arguments of invoke.
		String before = Helper.generateBeforeCode("$1", "$2");
		String collectorClassName = UrlStatsCollector.class.getName();
		// In Javassist catch code, $e is the caught throwable. Rethrowing it leaves Tomcat's own
		// error handling unchanged.
		String catchThrowable = "{ " + collectorClassName + ".onThrowable($e); throw $e; }";
		// The status is read in finally, after invoke returns, so it reflects what the engine
		// ended with. When tracing is on, TraceEnhance's release code runs in the same finally
		// block.
		String finallyDo = "{ " + collectorClassName + ".onFinally($1.getRequestURI(), $2.getStatus());"
				+ (ConfigManager.trace ? TraceEnhance.releaseAndCleanResource : "") + " }";
		JavassistUtil.createProxyMethod(method, clazz, before, catchThrowable, finallyDo);
		LOG.info("add interceptor for tomcat container successfully");
	}
}
