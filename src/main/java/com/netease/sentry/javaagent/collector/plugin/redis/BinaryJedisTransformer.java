/*
 * Rewrites the bytecode of the BinaryJedis client class with Javassist so that public instance
 * commands are timed and reported to RedisCollector. transform parses the class bytes and adds an
 * int field that holds a connection id. Every constructor fills that id in from the client's host
 * and port through Helper. Each declared method whose name is not in exculdeMethods is then passed
 * to addSingleCallInterceptor. That method renames the original to a private $sentryProxy method
 * and installs a public wrapper under the old name, which brackets the call with onStart,
 * onThrowable and onFinally.
 */
package com.netease.sentry.javaagent.collector.plugin.redis;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.plugin.method.ClassAndMethod;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class BinaryJedisTransformer implements NamedTransformer {
	private static Logger LOG = CollectorLogFactory
			.getLogger(BinaryJedisTransformer.class);

	/**
	 * The class name is in internal form, with slashes instead of dots, and names the only class
	 * this transformer claims.
	 */
	public Set<String> getNames() {
		Set<String> set = new HashSet<String>(1);
		set.add("redis/clients/jedis/BinaryJedis");
		return set;
	}

	/**
	 * Method names left unwrapped: connection handling, state queries and similar calls. Matching
	 * is by simple name only, so every overload of a listed name is skipped.
	 */
	static Set<String> exculdeMethods = new HashSet<String>();
	static {
		exculdeMethods.add("auth");
		exculdeMethods.add("connect");

		exculdeMethods.add("getClient");
		exculdeMethods.add("getDB");
		exculdeMethods.add("resetState");
		exculdeMethods.add("disconnect");
		exculdeMethods.add("ping");
		exculdeMethods.add("quit");
		exculdeMethods.add("dbSize");
		exculdeMethods.add("watch");
		exculdeMethods.add("unwatch");
		exculdeMethods.add("close");
		exculdeMethods.add("pipelined");
		exculdeMethods.add("shutdown");

		exculdeMethods.add("info");
		exculdeMethods.add("isConnected");

	}

	private static boolean isExculdeMethod(String methodName) {
		return exculdeMethods.contains(methodName);

	}


	/**
	 * Returns the rewritten class bytes. Failures while parsing the class or compiling the
	 * injected source propagate to the caller as exceptions.
	 */
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
			LOG.info("into BinaryJedis transfomer,loader=" + loader);
			ClassPool pool = ClassPool.getDefault();
			InputStream ins = new ByteArrayInputStream(classfileBuffer);
			CtClass cc = pool.makeClass(ins);
			// The field starts at -1 so the constructor code can tell an unregistered instance
			// from one with an id. onStart treats any negative id as no connection and records
			// nothing.
			CtField enameField = CtField
					.make("private int sentry_connection_id=-1;", cc);
			cc.addField(enameField);
	
			// instrument all constructor to record register a connection id
			CtConstructor[] constructors = cc.getConstructors();
			for (CtConstructor cn : constructors) {
				// The <0 guard registers each object only once. When one constructor delegates to
				// another, the inner one's appended code sets the id first and the outer copy then
				// skips. insertAfter runs this code at the constructor's end, so client is read
				// only after the body has run.
				String s = "{if(this.sentry_connection_id<0){this.sentry_connection_id="
						+ Helper.class.getName()
						+ ".registerConnectionResource(client.getHost(),client.getPort());}}";
				cn.insertAfter(s);
				LOG.info("insert constructor sucessfully:" + cn.toString());
			}
			// The declared methods are captured before any wrapper is added, so the copies added
			// by addSingleCallInterceptor are never visited by these loops.
			CtMethod[] methods = cc.getDeclaredMethods();
			Set<String> interceptorMethodNames = new HashSet<String>();
			for (CtMethod method : methods) {
				if (!isExculdeMethod(method.getName())) {
					interceptorMethodNames.add(method.getName());
				}
			}
			// Each overload of an allowed name is wrapped separately, and all of them pass the
			// same name as commandName.
			for (CtMethod method : methods) {
				String methodName = method.getName();
				if (interceptorMethodNames.contains(methodName)) {
					addSingleCallInterceptor(method, loader, cc, methodName);
				}
			}
			LOG.info("end BinaryJedis transfomer.");
			return JavassistUtil.defrostAndToBytes(cc, true);
	}


	/**
	 * Does nothing unless the method is public, non-static, non-abstract and non-native. Otherwise
	 * it obtains an action id for commandName, moves the body into a private proxy, and compiles a
	 * timing wrapper under the original name.
	 */
	private void addSingleCallInterceptor(CtMethod originMethod,
			ClassLoader loader, CtClass clazz, String commandName)
			throws CannotCompileException, NotFoundException,
			ClassNotFoundException {
		int mod = originMethod.getModifiers();
		if (Modifier.isAbstract(mod) || Modifier.isNative(mod))
			return;

		if (!Modifier.isPublic(mod)) {
			return;
		}
		if (Modifier.isStatic(mod)) {
			return;
		}

		// A negative id means the action map has no room left. The method is then left unwrapped,
		// so it is never reported under an invalid id.
		int actionId=Helper.REDIS_ACTION_MAP.registerResource(commandName);
		if(actionId<0){
			LOG.severe("REDIS_ACTION_MAP resources is not enough!");
			return;
		}

		String methodName = originMethod.getName();
		JavassistUtil.MethodInfor methodInfo = JavassistUtil
				.getMethdParameterInfo(originMethod.getSignature());
		// Parameter and return classes are made visible to the pool so that the wrapper source,
		// which calls the proxy with these types, can compile.
		for (String classname : methodInfo.getParamClassList()) {
			JavassistUtil.addToClassPathIfNotExist(classname, loader);
		}
		if (methodInfo.getReturnClassString() != null) {
			JavassistUtil.addToClassPathIfNotExist(
					methodInfo.getReturnClassString(), loader);
		}
		String fullName = methodName + methodInfo.getTrimedMethodSiganiture();
		ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);
		// The copy is taken before renaming, so newMethod keeps the public name, signature and
		// modifiers that callers link against. Only its body is replaced below.
		CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);

		String newMethodName = originMethod.getName() + "$sentryProxy";
		originMethod.setName(newMethodName);
		// The change works on flag bits, where PUBLIC is 1 and PRIVATE is 2. For example, public
		// final (0x11) minus 1 plus 2 gives 0x12, which is private final. The isPublic test
		// ensures the bit being subtracted is set.
		int newModifier = originMethod.getModifiers();
		if (Modifier.isPublic(originMethod.getModifiers())) {
			// add private modifier and remove public modifier
			newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
		}
		originMethod.setModifiers(newModifier);
		String collectorName = RedisCollector.class.getName();

		StringBuilder body = new StringBuilder();
		body.append("{ ");
		// insert collection code
		String statsName = RedisStats.class.getName();
		body.append(statsName + " stats=");
		// In Javassist source $0 is the receiving instance, so the wrapper reads that object's
		// connection id. When stats is null, the catch and finally blocks skip all reporting.
		body.append(collectorName + ".onStart(" + actionId + ",$0.sentry_connection_id);");
		// ifhit stays false if the proxy throws. Void and numeric returns count as a hit, a
		// boolean return counts as its own value, and an object return counts only when non-null,
		// so a null from a lookup is reported as a miss.
		body.append(" boolean ifhit=false;");
		body.append("long startTime=System.nanoTime();");
		body.append("try{");

		// origin method call proxy, returning its result when it has one
		if (originMethod.getReturnType() == CtClass.voidType) {
			// $$ passes all of the wrapper's arguments unchanged to the proxy.
			body.append(newMethodName + "($$);");
			body.append(" ifhit=true;");
		} else if (originMethod.getReturnType() == CtClass.intType) {
			body.append(" int result = " + newMethodName + "($$);");
			body.append(" ifhit=true;");
		} else if (originMethod.getReturnType() == CtClass.booleanType) {
			body.append(" boolean result = " + newMethodName + "($$);");
			body.append(" ifhit=result;");
		} else if (originMethod.getReturnType() == CtClass.byteType) {
			body.append(" byte result  = " + newMethodName + "($$);");
			body.append(" ifhit=true;");
		} else if (originMethod.getReturnType() == CtClass.charType) {
			body.append(" char result = " + newMethodName + "($$);");
			body.append(" ifhit=true;");
		} else if (originMethod.getReturnType() == CtClass.doubleType) {
			body.append(" double result = " + newMethodName + "($$);");
			body.append(" ifhit=true;");
		} else if (originMethod.getReturnType() == CtClass.floatType) {
			body.append(" float result = " + newMethodName + "($$);");
			body.append(" ifhit=true;");
		} else if (originMethod.getReturnType() == CtClass.longType) {
			body.append(" long result = " + newMethodName + "($$);");
			body.append(" ifhit=true;");
		} else if (originMethod.getReturnType() == CtClass.shortType) {
			body.append(" short result = " + newMethodName + "($$);");
			body.append(" ifhit=true;");
		} else {
			body.append(" Object result = " + newMethodName + "($$);");
			body.append(" if(result!=null){ifhit=true;}");
		}

		if (originMethod.getReturnType() != CtClass.voidType) {
			body.append("return result;");
		}
		body.append("}");

		// The throwable is reported and then rethrown, so callers see the same exception as
		// without the wrapper.
		body.append("catch(Throwable t){if(stats!=null){" + collectorName
				+ ".onThrowable(t,stats);} throw t;}");
		// finally runs on both the normal and the exceptional path, and startTime is in
		// nanoseconds. onFinally also clears the per-thread marker that onStart set.
		body.append("finally{if(stats!=null){"
				+ collectorName + ".onFinally(startTime,stats,ifhit);}"
				+ "}");
		body.append("}");

		newMethod.setBody(body.toString());

		// Annotations move to the public wrapper and are stripped from the private proxy, so code
		// that reads annotations still finds them under the original name.
		JavassistUtil.copyMethodAnnotationdAttributes(
				originMethod.getMethodInfo(), newMethod.getMethodInfo());
		JavassistUtil
				.removeAnnotationAttribute(originMethod.getMethodInfo());

		clazz.addMethod(newMethod);

		LOG.info("Interceptor added for  :" + cam.getClassName() + "."
				+ cam.getMethodName());
	}
}
