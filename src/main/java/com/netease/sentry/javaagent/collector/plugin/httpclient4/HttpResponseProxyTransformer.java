/*
 * Parses the response proxy class with the default Javassist pool, inserts the onResponseClose
 * call at the start of its close method, and returns the rewritten bytecode. Unlike the socket
 * factory transformer, it catches nothing, so a failure such as a missing close method propagates
 * out of transform. This close hook is what ends the timing started by
 * HttpClient4Collector.onStart.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * 监控org.apache.http.impl.execchain.HttpResponseProxy对象 的 close()方法的执行，
 * 执行前调用 HttpClient4Collector.onResponseClose();
 */
public class HttpResponseProxyTransformer implements NamedTransformer {
	private static Logger LOG = CollectorLogFactory.getLogger(HttpResponseProxyTransformer.class);
	public HttpResponseProxyTransformer() {
	}

	@Override
	public Set<String> getNames() {
		Set<String> set = new HashSet<String>();
		set.add("org/apache/http/impl/execchain/HttpResponseProxy");
		return set;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
		LOG.info("into org/apache/http/impl/execchain/HttpResponseProxy transfomer.......");
		ClassPool pool = ClassPool.getDefault();
		InputStream ins = new ByteArrayInputStream(classfileBuffer);
		CtClass cls = pool.makeClass(ins);
		// getDeclaredMethod by name alone takes a close method of any parameter list.
		CtMethod method = cls.getDeclaredMethod("close");
		String before = HttpClient4Collector.class.getName()+".onResponseClose();";
		method.insertBefore(before);
		LOG.info("interceptor add for close method.......");
		byte[] bb = cls.toBytecode();
		// Defrosted after toBytecode so the pooled class can be modified again.
		cls.defrost();
		return bb;
	}

}
