/*
 * Instruments connectSocket(int, Socket, HttpHost, InetSocketAddress, InetSocketAddress,
 * HttpContext) on the plain and SSL socket factories so that HttpClient4Collector.onPreConnect
 * receives the fourth argument before each connection attempt. A copy of the method keeps the
 * original signature, and its body is replaced with a call to the method returned by
 * JavassistUtil.addSentryMethod. Any exception during the rewrite is logged, and the unmodified
 * bytes are returned.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtPrimitiveType;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionSocketFactoryTransformer implements NamedTransformer {
	private static Logger LOG = CollectorLogFactory.getLogger(
			ConnectionSocketFactoryTransformer.class);

	@Override
	public Set<String> getNames() {
		Set<String> classes = new HashSet<String>();
		classes.add("org/apache/http/conn/socket/PlainConnectionSocketFactory");
		classes.add("org/apache/http/conn/ssl/SSLConnectionSocketFactory");
		return classes;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
		ClassPool classPool = ClassPool.getDefault();
		CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));

		try {
			CtClass[] params = JavassistUtil.getCtClasses(loader, CtPrimitiveType.intType, "java.net.Socket",
					"org.apache.http.HttpHost", "java.net.InetSocketAddress", "java.net.InetSocketAddress",
					"org.apache.http.protocol.HttpContext");

			CtMethod method = ctClass.getDeclaredMethod("connectSocket", params);

			CtMethod newMethod = CtNewMethod.copy(method, ctClass, null);
			// Only the name of the method returned here is used, as the delegate that the copy's
			// new body calls.
			String sentryMethodName = JavassistUtil.addSentryMethod(method).getName();
			String collectorClassName = HttpClient4Collector.class.getCanonicalName();
			String body = "{ return " + sentryMethodName + "($$);}";
			newMethod.setBody(body);
			// $4 is the first InetSocketAddress parameter; the call is inserted ahead of the
			// delegation, so it runs even when the connect then fails.
			newMethod.insertBefore(collectorClassName + ".onPreConnect($4);");

			ctClass.addMethod(newMethod);
			// The bytes are taken first, then the class is defrosted so the pool's CtClass can be
			// edited again later.
			byte[] ret = ctClass.toBytecode();
			ctClass.defrost();
			return ret;
		} catch (Exception e) {
			LOG.log(Level.WARNING, e.toString());
			// Returning the input buffer leaves the class exactly as loaded.
			return classfileBuffer;
		}
	}
}
