/*
 * Rewrites the bytecode of the Apache Commons Logging implementation classes listed in
 * interceptorClassesMap so that their error and fatal calls report to ExceptionCollector; any
 * other class is returned untouched. For a matching class, transform records the jar version and
 * parses the bytes with Javassist. It adds a private String field that the single-String
 * constructor fills with its argument, and injects an onError call at the start of error(Object),
 * error(Object, Throwable), fatal(Object) and fatal(Object, Throwable). ExceptionHelper then adds
 * a clearContext call at the end of each of those methods, which resets the per-thread guard in
 * ExceptionCollector.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * 
 * Entrance of common log
 */
public class CommonLogTransformer implements NamedTransformer {
	
	private static Logger LOG=CollectorLogFactory.getLogger(CommonLogTransformer.class);
	
	/**
	 * Name of the field injected into each instrumented logger class; the generated constructor
	 * code writes it and the generated error/fatal code reads it through $0.
	 */
	public static final String LOG_NAME_FIELD_NAME="sentry_log_field_name";

	/**
	 * Keys are JVM internal class names with slashes, the form transform receives. Each value is a
	 * short tag that becomes part of the log type reported for that class.
	 */
	private static Map<String,String> interceptorClassesMap = new HashMap<String,String>();

	static{
		interceptorClassesMap.put("org/apache/commons/logging/impl/AvalonLogger", "avalon");
		interceptorClassesMap.put("org/apache/commons/logging/impl/Jdk13LumberjackLogger", "jdk13");
		interceptorClassesMap.put("org/apache/commons/logging/impl/Jdk14Logger", "jdk14");
		interceptorClassesMap.put("org/apache/commons/logging/impl/Log4JLogger", "log4j");
		interceptorClassesMap.put("org/apache/commons/logging/impl/LogKitLogger", "logkit");
		interceptorClassesMap.put("org/apache/commons/logging/impl/SimpleLog", "simple");
	}

	public CommonLogTransformer(){
		
	}
	
	/**
	 * Returns the map's live key set, so the names reported here are exactly the names transform
	 * acts on.
	 */
	public Set<String> getNames(){
		return interceptorClassesMap.keySet();
	}

	public byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws Exception {
		
		// Example: "org/apache/commons/logging/impl/Log4JLogger" maps to "log4j", which gives the
		// log types "cl_log4j_error" and "cl_log4j_fatal" below.
		String flag=interceptorClassesMap.get(className);
		
		if(flag==null)
		{
			return classfileBuffer;
		}
		
		

		String version=Util.getJarVersionFromProtectionDomain(protectionDomain);
		ExceptionCollector.setCommonLogVersion(version);
		
		String LOG_TYPE_COMMONLOG_ERROR="cl_"+flag+"_error";
		String LOG_TYPE_COMMONLOG_FATAL="cl_"+flag+"_fatal";
		
		
		// The class is built straight from classfileBuffer, so only the JDK types looked up below
		// must resolve through the default pool.
		ClassPool pool = ClassPool.getDefault(); 
		InputStream ins = new ByteArrayInputStream(classfileBuffer); 
		CtClass cc =pool.makeClass(ins);
		
		CtField enameField=new CtField(pool.getCtClass("java.lang.String"),LOG_NAME_FIELD_NAME,cc);
		enameField.setModifiers(Modifier.PRIVATE);
		cc.addField(enameField);
		
		CtClass []param=new CtClass[1];
		param[0]=pool.get("java.lang.String");
		
		// The class must declare a constructor taking a single String. In the injected code $1 is
		// that argument, which the later error/fatal code reads back as the logger name.
		CtConstructor c=cc.getDeclaredConstructor(param);
		c.insertBefore("{ this."+LOG_NAME_FIELD_NAME+"=$1; }");
		
		String holderClassName=ExceptionCollector.class.getName();
		
		CtClass []param1=new CtClass[1];
		param1[0]=pool.get("java.lang.Object");
		
		CtMethod method1=cc.getDeclaredMethod("error", param1);
		
		if(method1!=null)
		{
			StringBuilder sb1=new StringBuilder();
			// Generated source reads "{
			// <ExceptionCollector>.onError($0.sentry_log_field_name,"cl_<tag>_error",$1); }",
			// where $0 is the logger instance and $1 its message argument.
			sb1.append("{ ").append(holderClassName)
							.append(".onError($0.").append(LOG_NAME_FIELD_NAME)
							.append(",");
			sb1.append("\"").append(LOG_TYPE_COMMONLOG_ERROR).append("\",");
			sb1.append("$1");
			sb1.append("); }");
			method1.insertBefore(sb1.toString());
			// Clears the thread's guard after the method ends, so the next top-level log call on
			// this thread is reported again.
			ExceptionHelper.clearLogContext(method1);

		}
		
		CtClass []param2=new CtClass[2];
		param2[0]=pool.get("java.lang.Object");
		param2[1]=pool.get("java.lang.Throwable");
		
		// The two-argument overload also passes the Throwable ($2), which selects the
		// four-argument onError.
		CtMethod method2=cc.getDeclaredMethod("error", param2);

		if(method2!=null)
		{
			StringBuilder sb2=new StringBuilder();
			sb2.append("{ ").append(holderClassName)
							.append(".onError($0.").append(LOG_NAME_FIELD_NAME)
							.append(",");
			sb2.append("\"").append(LOG_TYPE_COMMONLOG_ERROR).append("\",");
			sb2.append("$1,$2");
			sb2.append("); }");
			method2.insertBefore(sb2.toString());
			ExceptionHelper.clearLogContext(method2);


		}
		
		CtClass []param3=new CtClass[1];
		param3[0]=pool.get("java.lang.Object");
		
		// The fatal variants mirror the error ones and differ only in their "_fatal" log type.
		CtMethod method3=cc.getDeclaredMethod("fatal", param3);

		if(method3!=null)
		{
			StringBuilder sb3=new StringBuilder();
			sb3.append("{ ").append(holderClassName)
							.append(".onError($0.").append(LOG_NAME_FIELD_NAME)
							.append(",");
			sb3.append("\"").append(LOG_TYPE_COMMONLOG_FATAL).append("\",");
			sb3.append("$1");
			sb3.append("); }");
			method3.insertBefore(sb3.toString());
			ExceptionHelper.clearLogContext(method3);

		}
		
		CtClass []param4=new CtClass[2];
		param4[0]=pool.get("java.lang.Object");
		param4[1]=pool.get("java.lang.Throwable");
		
		CtMethod method4=cc.getDeclaredMethod("fatal", param4);

		if(method4!=null)
		{
			StringBuilder sb4=new StringBuilder();
			sb4.append("{ ").append(holderClassName)
							.append(".onError($0.").append(LOG_NAME_FIELD_NAME)
							.append(",");
			sb4.append("\"").append(LOG_TYPE_COMMONLOG_FATAL).append("\",");
			sb4.append("$1,$2");
			sb4.append("); }");
			method4.insertBefore(sb4.toString());
			ExceptionHelper.clearLogContext(method4);


		}
		
		LOG.info("common log Interceptor added for "+className+",cloass loader:"+ loader.toString());
		
		// toBytecode freezes the CtClass; defrost allows the same pooled class to be changed again
		// if it is transformed later.
		byte[] bb = cc.toBytecode(); 
		cc.defrost();
		return bb;
	}
}
