/*
 * Rewrites the newer Jetty Server class so that its handle method reports URL statistics. Unlike
 * the Jetty 6 variant, request and response are reached through $1.getRequest() and
 * $1.getResponse(). transform registers the collector and the server version when a URL pattern
 * exists, parses the bytes with Javassist and wraps the first declared method named handle. The
 * wrap adds before code, a catch that reports and rethrows, and a finally that reports URI and
 * status. This class builds its own before code rather than calling Helper.generateBeforeCode, and
 * that code omits the header-size measuring, so changes in Helper reach it only through the shared
 * trace block.
 */
package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.MatchResult;
import com.netease.sentry.javaagent.collector.config.UrlPattern;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.SystemUtil;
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

public class JettyUrlInterceptorTransformer implements NamedTransformer {
	private static Logger LOG=CollectorLogFactory.getLogger(JettyUrlInterceptorTransformer.class);
	
	@Override
	public Set<String> getNames() {
		Set<String> set=new HashSet<>();
		set.add("org/eclipse/jetty/server/Server");
		return set;
	}


	@Override
	public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined,
			final ProtectionDomain protectionDomain, final byte[] classfileBuffer) throws Exception {
		LOG.info("into JettyServerTransformer...");

		UrlPattern pattern= ConfigManager.getUrlPattern();
		if(pattern!=null) {
			CollectorsToRegister.register(UrlStatsCollector.instance.getCollectorName());
			String version= Util.getJarVersionFromProtectionDomain(protectionDomain);
			UrlStatsCollector.setServerVersion(version);
		}

		ClassPool pool=ClassPool.getDefault();
    	InputStream ins = new ByteArrayInputStream(classfileBuffer);		
    	CtClass cc = pool.makeClass(ins);
		
		// A name-only lookup returns the first declared handle, and the woven code assumes its
		// first parameter offers getRequest() and getResponse().
		CtMethod m=cc.getDeclaredMethod("handle");

		if(m!=null){
			addInterceptor(m, cc);
		}
		// Logged after weaving, so the absence of this line points to a failure during parsing or
		// wrapping.
		LOG.info("into JettyServerTransformer...end");
		return JavassistUtil.defrostAndToBytes(cc, true);
	}
	
	//增强方法
	private void addInterceptor(CtMethod method, CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException {
		String before=generateBeforeCode("$1");
		String collectorClassName=UrlStatsCollector.class.getName();
		String catchthrwoable="{ "+collectorClassName+".onThrowable($e); throw $e; }";

		StringBuilder after = new StringBuilder();
		after.append("{ ");
			// Request and response are fetched again from $1 here, because variables declared in
			// the before block are not visible in the finally block.
			after.append("org.eclipse.jetty.server.Response res = (org.eclipse.jetty.server.Response)$1.getResponse();");
		
			after.append("org.eclipse.jetty.server.Request req = (org.eclipse.jetty.server.Request)$1.getRequest();");
			after.append(collectorClassName).append(".onFinally(req.getRequestURI(), res.getStatus());");
			if (ConfigManager.trace) {
				after.append(TraceEnhance.releaseAndCleanResource);
			}
		after.append(" }");
		String finallydo =after.toString();

		JavassistUtil.createProxyMethod(method, clazz, before, catchthrwoable, finallydo);		

	}		


	/**
	 * Mirrors Helper.generateBeforeCode, except that param is the object that owns the request and
	 * response, and no header-size code is added.
	 */
	private String generateBeforeCode(String param){
		String matchResultClassName=MatchResult.class.getName();
		String collectorClassName=UrlStatsCollector.class.getName();
		StringBuilder code = new StringBuilder();
		 code.append("{ ");
		 	// The request comes from param.getRequest(), so param must be a single expression such
		 	// as "$1".
		 	code.append("javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest)" + param + ".getRequest();");
		 	
		 	code.append("String srcCluster = req.getHeader(\"").append("-sC").append("\");");
		 	code.append("String srcTime = req.getHeader(\"").append("-sT").append("\");");
		 	code.append(collectorClassName).append(".setSource(srcCluster);");
		 	code.append(collectorClassName).append(".setSourceTime(srcTime);");
		 	code.append("if(srcCluster != null){");
		 	// The response is fetched through param in the same way, and the cluster name is
		 	// embedded as a literal when the code is generated.
		 	code.append(param).append(".getResponse().setHeader(\"").append("-tC").append("\",\"").append(SystemUtil.getClusterName()).append("\");");
		 	code.append("}");

			// A null result, meaning no configured pattern matched, leads to the no-argument
			// onStart in the else branch.
			code.append(matchResultClassName + " result=" + collectorClassName + ".onMatch(req.getRequestURI());");
			code.append("if(result!=null) {");
			code.append("String targeturl=null;");
		    code.append("if(result.hasAction()){");
			// The encoding is applied before getParameterMap, since the servlet API ignores it
			// once the parameters are parsed.
			code.append("req.setCharacterEncoding(result.cs);");
			code.append("targeturl=result.transform(req.getParameterMap());");
			code.append(collectorClassName+".onStart(targeturl,req.getMethod(),result.getUrlIncludePattern());");
			code.append("} else {");
			code.append("targeturl=result.targetUrl;");
			code.append(collectorClassName+".onStart(targeturl,req.getMethod(),result.getUrlIncludePattern());");
			code.append("}");
			// The shared trace block needs the local names req, result and targeturl declared
			// above.
			if (ConfigManager.trace) {
				code.append(Helper.getTraceInterceptCode());
			}
			code.append(collectorClassName + ".onStartCollectNativeUrlInfo(req.getRequestURI());");
			code.append("} else { ");
			code.append(collectorClassName + ".onStart();");
			code.append("}");
		 code.append(" }");
		 return code.toString();
	}
}
