/*
 * Wraps a javassist method so that calls under its original name run a supplied body. The original
 * is renamed with a "$sentryProxy" suffix, and a copy with the old name and the new body is added
 * to the class. Only public, non-static, non-abstract, non-native methods are handled; others
 * return unchanged. Parameter and return class names go to JavassistUtil.addToClassPathIfNotExist
 * with the given loader before the class is changed.
 */
package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.plugin.method.ClassAndMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.lang.reflect.Modifier;
import java.util.logging.Logger;

public class MethodUtil {
	private static Logger LOG = CollectorLogFactory.getLogger(MethodUtil.class);

	public static void createProxyMethod(CtMethod originMethod, ClassLoader loader,
			CtClass clazz, String body) throws CannotCompileException,
			NotFoundException, ClassNotFoundException {

		// check the modifier
		int mod = originMethod.getModifiers();
		if (Modifier.isAbstract(mod) || Modifier.isNative(mod)) {
			return;
		}
		
		if(!Modifier.isPublic(mod)){
			return;
		}
		
		if(Modifier.isStatic(mod)){
			return;
		}
		
		String methodName = originMethod.getName();

		JavassistUtil.MethodInfor methodInfo = JavassistUtil
				.getMethdParameterInfo(originMethod.getSignature());

		// 确保方法参数类型能够被正确载入
		for (String classname : methodInfo.getParamClassList()) {
			JavassistUtil.addToClassPathIfNotExist(classname, loader);
		}

		// 返回值类型也提前加载
		if (methodInfo.getReturnClassString() != null) {
			JavassistUtil.addToClassPathIfNotExist(
					methodInfo.getReturnClassString(), loader);
		}

		// fullName joins the method name with JavassistUtil's trimmed signature and is used only
		// in the log line below.
		String fullName = methodName + methodInfo.getTrimedMethodSiganiture();



		ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);

		// Clone and duplicate the method
		CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);

		// The copy was taken before this rename, so it keeps the original name while the old code
		// stays in the class under the suffixed name.
		String newMethodName = originMethod.getName() + "$sentryProxy";

		originMethod.setName(newMethodName);
		originMethod.setModifiers(originMethod.getModifiers());
		newMethod.setBody(body);

		// Keep annotation 
		JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
		// Annotations were copied to the new method first and are now stripped from the renamed
		// one, so they appear only on the method under the original name.
		JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());

		// The copy is added only after its body is set.
		clazz.addMethod(newMethod);

		LOG.info("Interceptor added for  :" + cam.getClassName()+"."+cam.getMethodName());

	}

}
