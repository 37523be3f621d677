/*
 * Hooks the close() of HttpClient's response body stream so that
 * HttpClient4Collector.onResponseClose() runs before the stream's own close logic. Closing the
 * body is the point where an outgoing call counts as finished, and it also increments the
 * response-close counter in InvocationStats.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.CollectionUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.Set;
import java.util.logging.Logger;

/**
 * 监控响应体输入流org.apache.http.conn.EofSensorInputStream(4.0+)的close()方法，
 * 执行前调用 HttpClient4Collector.onResponseClose();
 */
public class ResponseInputStreamTransformer implements NamedTransformer {
	private static Logger LOG = CollectorLogFactory.getLogger(ResponseInputStreamTransformer.class);

	@Override
	public Set<String> getNames() {
		// Internal name of the wrapping stream that HttpClient 4.0+ uses for entity content.
		return CollectionUtil.asSet("org/apache/http/conn/EofSensorInputStream");
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
		LOG.info("into ResponseInputStreamTransformer.......");
		ClassPool pool = JavassistUtil.getClassPool(loader);
		// The hook is inserted before the body, so it still runs when close itself then throws.
		CtClass cls = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
		// A body read after execute returned finds the call already ended on this thread, and
		// the close changes nothing.
		cls.getDeclaredMethod("close", new CtClass[0]).insertBefore(HttpClient4Collector.class.getName() + ".onResponseClose();");
		return JavassistUtil.defrostAndToBytes(cls, true);
	}
}
