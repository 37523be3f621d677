/*
 * Rewrites one client class, named in internal form in getNames, when the agent sees it loaded.
 * transform records a client version on the collector, registers the collector by name and parses
 * the class bytes with the bundled javassist. It then inserts a forwarding call at the start of
 * sixteen named methods and returns the new bytecode.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class OpConfigTransformer implements NamedTransformer {

	private static Logger log = CollectorLogFactory.getLogger(OpConfigTransformer.class);

	private Set<String> set = new HashSet<>(1);

	public OpConfigTransformer() {
		set.add("com/netease/opconfig/springex/client/monitor/Monitor");
	}

	@Override
	public Set<String> getNames() {
		return set;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
							ProtectionDomain protectionDomain, byte[] classfileBuffer)
			throws Exception {
		log.info("********OpConfigTransformer...start**********");
		// The version is derived from the protection domain of the class being loaded and is
		// stored before the collector is registered.
		String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
		OpClientCollector.INSTANCE.setClientVersion(version);
		CollectorsToRegister.register(OpClientCollector.INSTANCE.getCollectorName());
		ClassPool pool = ClassPool.getDefault();
		InputStream ins = new ByteArrayInputStream(classfileBuffer);
		CtClass ctClass = pool.makeClass(ins);
		// Each named method must be declared on the class, or getDeclaredMethod throws
		// NotFoundException and transform returns no bytes; each name must also exist as a static
		// method on OpClientCollector.
		enhanceMethod(ctClass, "addFailInvoke");
		enhanceMethod(ctClass, "setClientBaseInfo");
		enhanceMethod(ctClass, "setAppStartException");
		enhanceMethod(ctClass, "setSpringConfigStartWithLocal");
		enhanceMethod(ctClass, "setDynamicConfigStartWithLocal");
		enhanceMethod(ctClass, "setAllMasterAddress");
		enhanceMethod(ctClass, "setAllConfigAddress");
		enhanceMethod(ctClass, "updateFieldOccurError");
		enhanceMethod(ctClass, "configItemTypeNotMatch");
		enhanceMethod(ctClass, "triggerValueUpdateCountIncrement");
		enhanceMethod(ctClass, "notifyInvokeOccurError");
		enhanceMethod(ctClass, "keysUpdate");
		enhanceMethod(ctClass, "incrementInvokeMaster");
		enhanceMethod(ctClass, "incrementInvokeMasterError");
		enhanceMethod(ctClass, "incrementInvokeConfigServer");
		enhanceMethod(ctClass, "incrementInvokeConfigServerError");
		byte[] bytes = ctClass.toBytecode();
		// toBytecode freezes the CtClass held in the shared default pool; defrost lets it be
		// modified again.
		ctClass.defrost();
		log.info("********OpConfigTransformer...end**********");
		return bytes;
	}

	// Prepends a call to the same-named static method of OpClientCollector, ignoring any error it throws.
	private void enhanceMethod(CtClass ctClass, String methodName) throws NotFoundException, CannotCompileException {
		CtMethod method = ctClass.getDeclaredMethod(methodName);
		StringBuilder source = new StringBuilder();
		source.append("{");
		source.append("try{");
		// $$ expands to all of the method's arguments, e.g. keysUpdate becomes
		// OpClientCollector.keysUpdate($$) with the same list, so the parameter types must be
		// compatible.
		source.append(OpClientCollector.clazzName + "." + methodName + "($$);");
		source.append("}catch(Throwable e){}");
		source.append("}");
		// insertBefore runs the block ahead of the original body, which is otherwise left as it
		// was.
		method.insertBefore(source.toString());
	}

}
