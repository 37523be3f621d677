/*
 * Rewrites HttpClient 4's AbstractHttpClient as it loads, so that its execute and doExecute
 * methods taking (HttpHost, HttpRequest, HttpContext) report to HttpClient4Collector. transform
 * registers the collector when it is enabled, records the library version, parses the class bytes
 * with Javassist, and hands each method it finds to createProxyMethod. createProxyMethod renames
 * the original method and adds a wrapper under the old name. A method that is absent is logged and
 * skipped, and the class is always returned re-serialized through JavassistUtil.defrostAndToBytes.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.SystemUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 拦截HttpClient4的execute/doExecute调用
 */
public class AbstractHttpClientTransformer implements NamedTransformer {
	private static Logger LOG = CollectorLogFactory.getLogger(AbstractHttpClientTransformer.class);

	@Override
	public Set<String> getNames() {
		Set<String> set = new HashSet<String>();
		set.add("org/apache/http/impl/client/AbstractHttpClient");
		return set;
	}
	
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
		LOG.info("into AbstractHttpClientTransformer.......");
		// Only the collector registration depends on this setting; the instrumentation below runs
		// either way.
		if (ConfigManager.isHttpClient4Enable()) {
			CollectorsToRegister.register(HttpClient4Collector.instance.getCollectorName());
		}
		

		String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
		HttpClient4Collector.setHttpClientVersion(version);
		ClassPool pool = ClassPool.getDefault();
		InputStream ins = new ByteArrayInputStream(classfileBuffer);
		CtClass cls = pool.makeClass(ins);

		// The parameter types are resolved against the loader of the class being transformed, and
		// both method lookups use this one signature.
		CtClass[] ctPamrs = new CtClass[3];
		ctPamrs[0] = JavassistUtil.addToClassPathIfNotExist("org.apache.http.HttpHost", loader);
		ctPamrs[1] = JavassistUtil.addToClassPathIfNotExist("org.apache.http.HttpRequest", loader);
		ctPamrs[2] = JavassistUtil.addToClassPathIfNotExist("org.apache.http.protocol.HttpContext", loader);

		// Each lookup has its own try, so a missing execute does not stop doExecute from being
		// instrumented.
		try {
			CtMethod method = cls.getDeclaredMethod("execute", ctPamrs);
			createProxyMethod(method, cls, pool);
			LOG.info("interceptor added for execute.......");
		} catch (NotFoundException e) {
			LOG.log(Level.WARNING, "execute method not exists in AbstractHttpClient");
		}

		try {
			CtMethod method = cls.getDeclaredMethod("doExecute", ctPamrs);
			createProxyMethod(method, cls, pool);
			LOG.info("interceptor added for doExecute.......");
		} catch (NotFoundException e) {
			LOG.log(Level.WARNING, "doExecute method not exists in AbstractHttpClient");
		}

		return JavassistUtil.defrostAndToBytes(cls, true);
	}

	public static void createProxyMethod(CtMethod method, CtClass clazz, ClassPool pool)
			throws CannotCompileException, NotFoundException {
		// Trace code is added to the original method before it is copied and renamed; the copy's
		// body is replaced below, so that code stays only in the renamed original.
		HttpClientTrace.enhanceTraceCode(method, pool);

		// The copy keeps the original name, signature and modifiers, so once its body is replaced
		// it takes the public entry point while the original lives on as name$sentryProxy.
		CtMethod newMethod = CtNewMethod.copy(method, clazz, null);// keep
																	// orig name
		String newMethodName = method.getName() + "$sentryProxy";// 新名字
		method.setName(newMethodName);
		// protected的原方法改为private
		if (Modifier.isProtected(method.getModifiers())) {
			// The subtraction is valid only because the check above guarantees the PROTECTED bit
			// is set; for a plain protected method 4 - 4 + 2 = 2, which is private.
			int newModifier = method.getModifiers() - Modifier.PROTECTED + Modifier.PRIVATE;// 去掉protected(4)，加上private(2)
			method.setModifiers(newModifier);
		}
		String collectorClassName = HttpClient4Collector.class.getName();
		StringBuilder body = new StringBuilder();
		// The wrapper calls the renamed original with all arguments ($$). It forwards the value of
		// the response header with the literal name below to setTarget. When the status line and
		// the request line ($2 is the HttpRequest) are present, it reports the request URI with
		// the status code.
		body.append("{ org.apache.http.HttpResponse result = " + newMethodName + "($$);");

		// target
		body.append("org.apache.http.Header target = result.getFirstHeader(\"").append("-tC").append("\");");
		body.append("if (target != null) { ").append(collectorClassName).append(".setTarget(target.getValue());}");

		body.append(" org.apache.http.StatusLine st=result.getStatusLine();");

		// 状态码
		body.append("if(st!=null && $2 != null && $2.getRequestLine() != null)");
		body.append("{");
		body.append(collectorClassName + ".onStatusCode($2.getRequestLine().getUri(),st.getStatusCode());");
		body.append("}");

		body.append("return result;}");
		newMethod.setBody(body.toString());

		StringBuilder before = new StringBuilder();

		// This block runs before the wrapper body. It stamps two request headers with the cluster
		// name and the current time in milliseconds. Then, if the host and request line are
		// present, it calls onStart with the host URI, the request URI and the HTTP method, using
		// "unkown" when the request is not an HttpUriRequest.
		before.append("{");

		// getClusterName is evaluated at transform time, so its value is baked into the bytecode
		// as a string constant rather than read on each call.
		before.append("String source = \"").append(SystemUtil.getClusterName()).append("\";");
		before.append("String srcTime = String.valueOf(System.currentTimeMillis());");

		before.append("$2.setHeader(\"").append("-sC").append("\", source);");
		before.append("$2.setHeader(\"").append("-sT").append("\", srcTime);");

		// 上报
		before.append("if($1 != null && $2 != null && $2.getRequestLine() != null){");
		before.append(" String hostUri=$1.toURI();");
		before.append(" String requestUri=$2.getRequestLine().getUri();");
		before.append(" String methodType=\"unkown\";");
		before.append(" if($2 instanceof org.apache.http.client.methods.HttpUriRequest)");
		before.append("{");
		before.append(
				"org.apache.http.client.methods.HttpUriRequest clientrequest=(org.apache.http.client.methods.HttpUriRequest)$2;");
		before.append(" methodType=clientrequest.getMethod();");
		before.append("}");
		
		before.append(collectorClassName).append(".onStart(hostUri,requestUri,methodType);");
		before.append("}");
		before.append("}");

		newMethod.insertBefore(before.toString());
		// Failed
		CtClass etype = pool.get("java.lang.Throwable");
		// Any Throwable from the call is reported to onThrowable and then rethrown unchanged, so
		// callers see the same exception.
		newMethod.addCatch("{ " + collectorClassName + ".onThrowable($e); throw $e; }", etype);
		// finally
		newMethod.insertAfter("{ " + collectorClassName + ".onResponseClose(); }", true);
		clazz.addMethod(newMethod);
	}

}
