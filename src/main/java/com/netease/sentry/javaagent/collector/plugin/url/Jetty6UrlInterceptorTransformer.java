/*
 * Rewrites Jetty 6's HandlerWrapper as it loads, so that its four-argument handle method reports
 * URL statistics. When a URL pattern is configured, transform first registers the URL collector
 * and records the server jar version. It then parses the class bytes with Javassist, finds handle
 * by its exact signature and wraps it. The wrapper runs Helper's before code with the request and
 * response as $2 and $3, reports and rethrows any throwable, and in finally reports the URI and
 * status and, if tracing is on, releases trace resources.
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

public class Jetty6UrlInterceptorTransformer implements NamedTransformer {
	private static Logger LOG=CollectorLogFactory.getLogger(Jetty6UrlInterceptorTransformer.class);
	
	@Override
	public Set<String> getNames() {
		Set<String> set=new HashSet<>();
		set.add("org/mortbay/jetty/handler/HandlerWrapper");
		return set;
	}



	@Override
	public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined,
			final ProtectionDomain protectionDomain, final byte[] classfileBuffer) throws Exception {
		LOG.info("into Jetty6UrlInterceptorTransformer...");

		UrlPattern pattern= ConfigManager.getUrlPattern();
		if(pattern!=null) {
			CollectorsToRegister.register(UrlStatsCollector.instance.getCollectorName());
			String version= Util.getJarVersionFromProtectionDomain(protectionDomain);
			UrlStatsCollector.setServerVersion(version);
		}

		// The servlet types are resolved through the application's loader, since the default pool
		// alone may not see the container's servlet classes.
		ClassPool pool=ClassPool.getDefault();
    	InputStream ins = new ByteArrayInputStream(classfileBuffer);		
    	CtClass cc = pool.makeClass(ins);


    	// Javassist matches the exact parameter list, so the order must stay String, request,
    	// response, int.
    	CtClass param[]=new CtClass[4];
    	param[0]=pool.get("java.lang.String");
    	param[1]=JavassistUtil.addToClassPathIfNotExist("javax.servlet.http.HttpServletRequest", loader);
    	param[2]=JavassistUtil.addToClassPathIfNotExist("javax.servlet.http.HttpServletResponse", loader);
    	param[3]=pool.get("int");
		
		// If no handle with this signature is declared here, Javassist throws NotFoundException
		// and it propagates out of transform.
		CtMethod m=cc.getDeclaredMethod("handle",param);
		if(m!=null){
			addInterceptor(m, cc);
		}
		return JavassistUtil.defrostAndToBytes(cc, true);
	}
	
	//增强方法
	private void addInterceptor(CtMethod method, CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException {
		String before=Helper.generateBeforeCode("$2","$3");
		String collectorClassName=UrlStatsCollector.class.getName();
		// $e is Javassist's name for the caught exception, and rethrowing it leaves the method's
		// behaviour unchanged for its callers.
		String catchthrwoable="{ "+collectorClassName+".onThrowable($e); throw $e; }";

		StringBuilder after = new StringBuilder();
		after.append("{ ");
			// The arguments are cast to Jetty's own Response and Request classes, so that
			// getStatus is available in the finally block.
			after.append("org.mortbay.jetty.Response res = (org.mortbay.jetty.Response)$3;");
		
			after.append("org.mortbay.jetty.Request req = (org.mortbay.jetty.Request)$2;");
			after.append(collectorClassName).append(".onFinally(req.getRequestURI(), res.getStatus());");
			if (ConfigManager.trace) {
				after.append(TraceEnhance.releaseAndCleanResource);
			}
		after.append(" }");
		String finallydo =after.toString();

		JavassistUtil.createProxyMethod(method, clazz, before, catchthrwoable, finallydo);
		LOG.info("add  interceptor for jetty6 container sucessfully");
	}		

}
