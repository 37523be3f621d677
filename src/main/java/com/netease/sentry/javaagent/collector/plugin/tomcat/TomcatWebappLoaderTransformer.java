/*
 * Rewrites Tomcat's WebappClassLoaderBase so that its filter(String, boolean) method returns true
 * for names in the agent's collector package, checked before the method's own logic. Any failure
 * while rewriting is logged, and the original bytes are returned, so the class then loads
 * unmodified.
 */
package com.netease.sentry.javaagent.collector.plugin.tomcat;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.CollectionUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtPrimitiveType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TomcatWebappLoaderTransformer implements NamedTransformer {

	private static Logger LOG = CollectorLogFactory
			.getLogger(TomcatWebappLoaderTransformer.class);

	@Override
	public Set<String> getNames() {
		return CollectionUtil.asSet("org/apache/catalina/loader/WebappClassLoaderBase");
	}

	@Override
	public byte[] transform(ClassLoader loader, String className,
                            Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws Exception {

		LOG.info("into TomcatWebappLoaderTransformer,loader=" + loader);
		try {
			ClassPool pool = ClassPool.getDefault();
			InputStream ins = new ByteArrayInputStream(classfileBuffer);
			CtClass cc = pool.makeClass(ins);
			// Looks the method up by its exact (String, boolean) signature. If it is absent,
			// Javassist throws, and the catch below keeps the class unchanged.
			CtMethod ctMethod = cc.getDeclaredMethod("filter",
					JavassistUtil.getCtClasses(loader, "java.lang.String", CtPrimitiveType.booleanType));
			// let the webapp loader delegate agent classes to the parent loader
			String code = "if($1 != null) {";
			// $1 is the name and $2 the boolean. When $2 is true the name is matched in dotted
			// form, otherwise in slash form. A dotted collector class name with true returns true,
			// and so does the same prefix with slashes plus ".class" with false.
			code += "if($2 && $1.startsWith(\"com.netease.sentry.javaagent.collector\")) {";
			code += "\treturn true;";
			code += "} else if(!$2 && $1.startsWith(\"com/netease/sentry/javaagent/collector\")){";
			code += "\treturn true;";
			code += "}";
			// Names outside the prefix, and a null name, fall through to the original method body.
			code += "}";
			ctMethod.insertBefore(code);
			byte[] ret = cc.toBytecode();
			// toBytecode freezes the class; defrost lets the pool entry be changed again later.
			cc.defrost();
			return ret;
		} catch (Throwable e) {
			LOG.log(Level.SEVERE, "failed to transform " + className, e);
		}
		// Reached only after a failure, so the class loads exactly as supplied.
		return classfileBuffer;
	}
}
