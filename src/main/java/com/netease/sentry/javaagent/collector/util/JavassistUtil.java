package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.LoaderClassPath;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.AnnotationsAttribute;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.AttributeInfo;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.Descriptor;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.MethodInfo;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.ParameterAnnotationsAttribute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers around javassist. All transformers work in ClassPool.getDefault(); every class loader
 * that a transformed class comes from is added to its search path once, so the code woven into a
 * class can name the other classes of its library.
 */
public class JavassistUtil {

	private static final Logger LOG = CollectorLogFactory.getLogger(JavassistUtil.class);

	/**
	 * The suffix the original method gets when a proxy takes its name.
	 */
	public static final String PROXY_SUFFIX = "$sentryProxy";

	private static final Map<ClassLoader, Boolean> LOADERS = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

	/**
	 * The default pool, able to see the classes of the loader. A null loader is the boot loader,
	 * which the default pool already sees.
	 */
	public static ClassPool getClassPool(ClassLoader loader) {
		ClassPool pool = ClassPool.getDefault();
		if (loader != null && LOADERS.put(loader, Boolean.TRUE) == null) {
			pool.appendClassPath(new LoaderClassPath(loader));
		}
		return pool;
	}

	/**
	 * Makes the loader searchable and returns the class; throws NotFoundException when the class
	 * is not there.
	 */
	public static CtClass addToClassPathIfNotExist(String className, ClassLoader loader) throws NotFoundException {
		return getClassPool(loader).get(className);
	}

	public static CtClass loadClass(String className, ClassLoader loader) throws NotFoundException, ClassNotFoundException {
		return addToClassPathIfNotExist(className, loader);
	}

	public static void loadClasses(ClassLoader loader, String... classNames) throws NotFoundException, ClassNotFoundException {
		for (String className : classNames) {
			loadClass(className, loader);
		}
	}

	/**
	 * Each type is a class name or a CtClass (a primitive type among them).
	 */
	public static CtClass[] getCtClasses(ClassLoader loader, Object... types) throws NotFoundException {
		CtClass[] classes = new CtClass[types.length];
		for (int i = 0; i < types.length; i++) {
			Object t = types[i];
			classes[i] = t instanceof CtClass ? (CtClass) t : addToClassPathIfNotExist((String) t, loader);
		}
		return classes;
	}

	public static byte[] defrostAndToBytes(CtClass cc) throws IOException, CannotCompileException {
		return defrostAndToBytes(cc, false);
	}

	/**
	 * The bytecode of the class, which stays modifiable afterwards. With dump and the dumpClass
	 * setting, the bytes are also written to dump/&lt;class name&gt;.class under the agent home.
	 */
	public static byte[] defrostAndToBytes(CtClass cc, boolean dump) throws IOException, CannotCompileException {
		byte[] bytes = cc.toBytecode();
		cc.defrost();
		if (dump && ConfigManager.isDumpClass() && ConfigManager.getHome() != null) {
			File file = new File(new File(ConfigManager.getHome(), "dump"), cc.getName() + ".class");
			try {
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "failed to dump class " + cc.getName(), e);
			}
		}
		return bytes;
	}

	public static MethodInfor getMethdParameterInfo(String descriptor) {
		return new MethodInfor(descriptor);
	}

	public static void copyMethodAnnotationdAttributes(MethodInfo from, MethodInfo to) {
		copyAttribute(from, to, AnnotationsAttribute.visibleTag);
		copyAttribute(from, to, AnnotationsAttribute.invisibleTag);
		copyAttribute(from, to, ParameterAnnotationsAttribute.visibleTag);
		copyAttribute(from, to, ParameterAnnotationsAttribute.invisibleTag);
	}

	private static void copyAttribute(MethodInfo from, MethodInfo to, String tag) {
		AttributeInfo attribute = from.getAttribute(tag);
		if (attribute != null) {
			to.addAttribute(attribute.copy(to.getConstPool(), null));
		}
	}

	public static void removeAnnotationAttribute(MethodInfo info) {
		info.removeAttribute(AnnotationsAttribute.visibleTag);
		info.removeAttribute(AnnotationsAttribute.invisibleTag);
		info.removeAttribute(ParameterAnnotationsAttribute.visibleTag);
		info.removeAttribute(ParameterAnnotationsAttribute.invisibleTag);
	}

	/**
	 * Renames the original to name$sentryProxy and adds a copy under the original name that runs
	 * before, then the original. onCatch runs on a throwable, named $e, and rethrows it;
	 * finallyCode runs last either way.
	 */
	public static void createProxyMethod(CtMethod method, CtClass clazz, String before, String onCatch, String finallyCode)
			throws CannotCompileException, NotFoundException {
		String call = codeCallProxyActualMethod(method);
		CtMethod proxy = addProxy(method, clazz,
				"{" + (CtClass.voidType.equals(method.getReturnType()) ? "" : "return ") + call + "}");
		proxy.insertBefore(before);
		proxy.addCatch(onCatch, ClassPool.getDefault().get("java.lang.Throwable"));
		proxy.insertAfter(finallyCode, true);
	}

	/**
	 * A call of the renamed original with all arguments, e.g. "execute$sentryProxy($$);".
	 */
	public static String codeCallProxyActualMethod(CtMethod method) {
		return proxyName(method) + "($$);";
	}

	/**
	 * Renames the original to the name codeCallProxyActualMethod calls and adds a copy with the
	 * body under the original name, keeping the annotations on the copy.
	 */
	public static void createProxyMethodV1WithBody(CtMethod method, CtClass clazz, String body)
			throws CannotCompileException {
		addProxy(method, clazz, body);
	}

	private static CtMethod addProxy(CtMethod method, CtClass clazz, String body) throws CannotCompileException {
		CtMethod newMethod = CtNewMethod.copy(method, clazz, null);
		method.setName(proxyName(method));
		newMethod.setBody(body);
		copyMethodAnnotationdAttributes(method.getMethodInfo(), newMethod.getMethodInfo());
		removeAnnotationAttribute(method.getMethodInfo());
		clazz.addMethod(newMethod);
		return newMethod;
	}

	/**
	 * Renames the method (of which the caller keeps a copy) and returns it.
	 */
	public static CtMethod addSentryMethod(CtMethod method) {
		method.setName(proxyName(method));
		return method;
	}

	private static String proxyName(CtMethod method) {
		return method.getName() + PROXY_SUFFIX;
	}

	public static String getMethodFullName(CtMethod method) {
		return method.getDeclaringClass().getName() + "." + method.getName() + method.getSignature();
	}

	/**
	 * What a method descriptor says: the reference types of the parameters, the reference return
	 * type, and a short signature such as "(String,int[])".
	 */
	public static class MethodInfor {
		private final List<String> paramClassList = new ArrayList<String>();
		private String returnClassString;
		private final String trimedMethodSiganiture;

		MethodInfor(String descriptor) {
			StringBuilder sig = new StringBuilder("(");
			int i = 1;
			while (descriptor.charAt(i) != ')') {
				int start = i;
				while (descriptor.charAt(i) == '[') {
					i++;
				}
				String name = typeName(descriptor, i);
				i = descriptor.charAt(i) == 'L' ? descriptor.indexOf(';', i) + 1 : i + 1;
				if (sig.length() > 1) {
					sig.append(",");
				}
				sig.append(Descriptor.toClassName(descriptor.substring(start, i)).replaceAll("^.*\\.", ""));
				if (name != null) {
					paramClassList.add(name);
				}
			}
			int r = i + 1;
			while (descriptor.charAt(r) == '[') {
				r++;
			}
			returnClassString = typeName(descriptor, r);
			trimedMethodSiganiture = sig.append(")").toString();
		}

		/**
		 * The class name of the reference type at i, or null for a primitive or void.
		 */
		private static String typeName(String descriptor, int i) {
			if (descriptor.charAt(i) != 'L') {
				return null;
			}
			return descriptor.substring(i + 1, descriptor.indexOf(';', i)).replace('/', '.');
		}

		public List<String> getParamClassList() {
			return paramClassList;
		}

		/**
		 * Null for a void or primitive return type.
		 */
		public String getReturnClassString() {
			return returnClassString;
		}

		public String getTrimedMethodSiganiture() {
			return trimedMethodSiganiture;
		}

		@Override
		public String toString() {
			return trimedMethodSiganiture + (returnClassString == null ? "" : ":" + returnClassString);
		}
	}
}
