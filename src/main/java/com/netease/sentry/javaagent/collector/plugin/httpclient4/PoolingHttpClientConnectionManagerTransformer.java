/*
 * Weaves PoolingHttpClientConnectionManager so that each instance registers itself in
 * PoolObjectHolder when constructed and unregisters on shutdown. It also compiles two methods into
 * the manager that call its own getTotalStats, getRoutes and getStats and wrap the results in
 * PoolTotalStats and PoolRouteStats. Because these methods are compiled into the manager class,
 * they reach its members directly and need no reflection on pool internals.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.CollectionUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps every PoolingHttpClientConnectionManager (4.3+) in PoolObjectHolder until its shutdown,
 * and adds to it the sentryGetTotalStats/sentryGetRouteStats methods that the pool aggregators
 * call by reflection.
 */
public class PoolingHttpClientConnectionManagerTransformer implements NamedTransformer {
	private static Logger LOG = CollectorLogFactory.getLogger(PoolingHttpClientConnectionManagerTransformer.class);

	@Override
	public Set<String> getNames() {
		return CollectionUtil.asSet("org/apache/http/impl/conn/PoolingHttpClientConnectionManager");
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
		LOG.info("into PoolingHttpClientConnectionManagerTransformer.......");
		ClassPool pool = JavassistUtil.getClassPool(loader);
		CtClass cls = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
		String holder = PoolObjectHolder.class.getName();

		// insertAfter runs on normal return, so a constructor that throws does not add its
		// half-built manager.
		for (CtConstructor constructor : cls.getDeclaredConstructors()) {
			// Constructors chain through this(...), so the add must be idempotent.
			constructor.insertAfter("{ " + holder + ".addPool($0); }");
		}
		try {
			// Looks for the no-argument shutdown; if it is absent, the warning is logged and the
			// stats methods are still added.
			cls.getDeclaredMethod("shutdown", new CtClass[0]).insertBefore("{ " + holder + ".removePool($0); }");
		} catch (NotFoundException e) {
			LOG.log(Level.WARNING, "shutdown method not exists in PoolingHttpClientConnectionManager");
		}

		// The pool id is the manager's identity, the same in both methods.
		String poolId = "Integer.toHexString(System.identityHashCode(this))";
		// The argument order must match the PoolTotalStats constructor (leased, pending,
		// available, max); swapping them would swap the reported columns without any compile
		// error.
		String counts = "s.getLeased(), s.getPending(), s.getAvailable(), s.getMax()";
		// The unqualified getTotalStats() resolves on the manager, since the source is compiled as
		// a member of it.
		cls.addMethod(CtNewMethod.make("public " + PoolTotalStats.class.getName() + " sentryGetTotalStats() {"
				+ " org.apache.http.pool.PoolStats s = getTotalStats();"
				+ " return new " + PoolTotalStats.class.getName() + "(" + poolId + ", " + counts + "); }", cls));

		// Raw List and an explicit Iterator are used because Javassist's source compiler does not
		// accept generics or the enhanced for loop.
		String routeStats = "public java.util.List sentryGetRouteStats() {"
				+ " java.util.List list = new java.util.ArrayList();"
				+ " java.util.Iterator it = getRoutes().iterator();"
				+ " while (it.hasNext()) {"
				+ "  org.apache.http.conn.routing.HttpRoute route = (org.apache.http.conn.routing.HttpRoute) it.next();"
				+ "  org.apache.http.pool.PoolStats s = getStats(route);"
				+ "  list.add(new " + PoolRouteStats.class.getName() + "(" + poolId + ", route, " + counts + "));"
				+ " }"
				+ " return list; }";
		try {
			cls.addMethod(CtNewMethod.make(routeStats, cls));
		} catch (CannotCompileException e) {
			// getRoutes() exists from 4.4 on; a 4.3 manager cannot list its routes and reports none.
			LOG.log(Level.WARNING, "routes of PoolingHttpClientConnectionManager not available: " + e.getMessage());
			// The fallback keeps the same name and return type, so callers using reflection still
			// find sentryGetRouteStats and simply get an empty list.
			cls.addMethod(CtNewMethod.make("public java.util.List sentryGetRouteStats() { return new java.util.ArrayList(); }", cls));
		}
		return JavassistUtil.defrostAndToBytes(cls, true);
	}
}
