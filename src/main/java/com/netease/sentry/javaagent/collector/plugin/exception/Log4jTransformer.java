/*
 * Instruments log4j's Category class so that error and fatal calls, and log calls at ERROR or
 * FATAL priority, first report their message and any Throwable to ExceptionCollector.onError along
 * with the logger's getName() value. transform records the log4j jar version, parses the class
 * bytes with Javassist, and adds a name field if Category lacks one. It then visits each declared
 * method and hands it to one of two helpers, which find the Object, Throwable and Priority
 * parameter positions and build matching source to insert at the start of the method.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class Log4jTransformer implements NamedTransformer {
	private static Logger LOG = CollectorLogFactory.getLogger(Log4jTransformer.class);
	/**
	 * Labels passed as onError's second argument: the first two tag error(...) and fatal(...)
	 * calls, the log_ pair tags log(...) calls by their Priority.
	 */
	public static final String LOG_TYPE_LOG4J_ERROR = "log4j_error";
	public static final String LOG_TYPE_LOG4J_FATAL = "log4j_fatal";
	public static final String LOG_TYPE_LOG4J_LOG_ERROR = "log4j_log_error";
	public static final String LOG_TYPE_LOG4J_LOG_FATAL = "log4j_log_fatal";
	/**
	 * Internal, slash-separated names of the classes this transformer receives; only log4j's
	 * Category.
	 */
	private static Set<String> namesSet = new HashSet<String>();

	static {
		namesSet.add("org/apache/log4j/Category");
	}
	
	@Override
	public Set<String> getNames(){
		return namesSet;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception{
		LOG.info("into org/apache/log4j/Category");
		
		// The version is stored before parsing, so it is recorded even if instrumentation later
		// throws.
		String version=Util.getJarVersionFromProtectionDomain(protectionDomain);
		ExceptionCollector.setLog4jVersion(version);
		
		ClassPool pool = ClassPool.getDefault();
		InputStream ins = new ByteArrayInputStream(classfileBuffer);
		CtClass cc = pool.makeClass(ins);

		// Runs before any method is instrumented, so the constructors already set the added field
		// when methods are changed.
		adaptorNotNameFieldForCategory(cc);

		CtMethod[] cms=cc.getDeclaredMethods();
		// Every overload named error, fatal or log is visited; methods with other names are left
		// as they are.
		for(CtMethod cm:cms){
			if(cm.getName().equals("error")){
				addInterceptorForErrorORFatalTpye(cm, loader, cc,LOG_TYPE_LOG4J_ERROR);
			}else if(cm.getName().equals("fatal")){
				addInterceptorForErrorORFatalTpye(cm, loader, cc,LOG_TYPE_LOG4J_FATAL);
			}else if(cm.getName().equals("log")){
				addInterceptorForLogTpye(cm, loader, cc);
			}
		}
		// toBytecode freezes the CtClass, and defrost unfreezes it so the pooled copy can be
		// changed again if this class is transformed once more.
		byte[] bb = cc.toBytecode();
		cc.defrost();
		return bb;
	}

	/**
	 * Inserts an onError call at the start of a public error or fatal overload, skipping
	 * non-public and parameterless ones and any overload with no parameter declared exactly as
	 * java.lang.Object.
	 */
	private void addInterceptorForErrorORFatalTpye(CtMethod originMethod,ClassLoader loader,CtClass clazz,String logType) throws CannotCompileException, NotFoundException, ClassNotFoundException{
		if(!Modifier.isPublic(originMethod.getModifiers())){
			return;
		}

		JavassistUtil.MethodInfor methodInfo=JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
		// Each parameter class is made reachable through the given loader, so getParameterTypes
		// and the compiled source below can resolve those types.
		for(String classname:methodInfo.getParamClassList()){
			JavassistUtil.addToClassPathIfNotExist(classname,loader);
		}

		CtClass[] paramTypes=originMethod.getParameterTypes();
		if(paramTypes==null||paramTypes.length==0){
			return;
		}
		// Positions are 1-based to match Javassist's $1, $2 names, and 0 means not found; if two
		// parameters share a type, the later one wins.
		int iObject=0;
		int iThrowable=0;
		int i=1;
		for(CtClass ct:paramTypes){
			String ctName=ct.getName();
			if(ctName.equals("java.lang.Object")){
				iObject=i;
			}else if(ctName.equals("java.lang.Throwable")){
				iThrowable=i;
			}
			i++;
		}

		String holderClassName = ExceptionCollector.class.getName();
		if(iObject==0)return;
		StringBuilder sb = new StringBuilder();
		// For error(Object message, Throwable t), iObject=1 and iThrowable=2, so the inserted
		// source is onError($0.getName(),"log4j_error",$1,$2); error(Object) yields
		// onError($0.getName(),"log4j_error",$1).
		if(iThrowable==0){
			sb.append("{ "+holderClassName+".onError($0.getName(),");
			sb.append("\"").append(logType).append("\",");
			sb.append("$"+iObject+"); }");
		}else{
			sb.append("{ "+holderClassName+".onError($0.getName(),");
			sb.append("\"").append(logType).append("\",");
			sb.append("$"+iObject+",$").append(iThrowable).append("); }");
		}
		originMethod.insertBefore(sb.toString());
		ExceptionHelper.clearLogContext(originMethod);
		LOG.info("Interceptor added for "+ JavassistUtil.getMethodFullName(originMethod));
	}

	/**
	 * If Category declares no name field but does declare getName(), adds a public String name
	 * field and sets it from getName() in each constructor. If getName() is missing, or adding the
	 * field fails, only a message is logged and the class keeps its shape.
	 */
	private void adaptorNotNameFieldForCategory(CtClass cc){
		try {
			cc.getDeclaredField("name");
		} catch (NotFoundException e) {
			try{
				cc.getDeclaredMethod("getName");
				CtField name=CtField.make("public String name;",cc);
				cc.addField(name);

				CtConstructor[] constructors=cc.getConstructors();
				StringBuilder s = new StringBuilder();
				s.append("{");
				s.append("this.name = getName();");
				s.append("}");
				for(CtConstructor c:constructors){
					// With asFinally set to true, the assignment also runs when a constructor
					// exits by throwing.
					c.insertAfter(s.toString(),true);
				}
			} catch (Exception ee) {
				LOG.info("Interceptor added for Category field 'name' can not find getName() method in Category,checked log4j version!!!,"+ee.getMessage());
			}
		}
	}
	/**
	 * Like the error/fatal helper, but the method must also have a parameter typed exactly
	 * org.apache.log4j.Priority. The inserted code reports only ERROR and FATAL priorities,
	 * compared with equals, and any other priority runs the method unchanged.
	 */
	private void addInterceptorForLogTpye(CtMethod originMethod,ClassLoader loader,CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException{
		if(!Modifier.isPublic(originMethod.getModifiers())){
			return;
		}

		JavassistUtil.MethodInfor methodInfo=JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
		for(String classname:methodInfo.getParamClassList()){
			JavassistUtil.addToClassPathIfNotExist(classname,loader);
		}

		CtClass[] paramTypes=originMethod.getParameterTypes();
		if(paramTypes==null||paramTypes.length==0){
			return;
		}
		int iObject=0;
		int iThrowable=0;
		int iPriority=0;
		int i=1;
		for(CtClass ct:paramTypes){
			String ctName=ct.getName();
			if(ctName.equals("java.lang.Object")){
				iObject=i;
			}else if(ctName.equals("java.lang.Throwable")){
				iThrowable=i;
			}else if(ctName.equals("org.apache.log4j.Priority")){
				iPriority=i;
			}
			i++;
		}

		String holderClassName = ExceptionCollector.class.getName();
		if(iObject==0)return;
		if(iPriority==0)return;
		StringBuilder sb = new StringBuilder();
		// For log(String fqcn, Priority p, Object msg, Throwable t), the positions are
		// iPriority=2, iObject=3 and iThrowable=4, so ERROR calls
		// onError($0.getName(),"log4j_log_error",$3,$4) and FATAL uses "log4j_log_fatal".
		if(iThrowable==0){
			sb.append("{ ");
			sb.append("if($").append(iPriority).append(".equals(org.apache.log4j.Priority.ERROR))");
			sb.append("{");
			sb.append(holderClassName+".onError($0.getName(),");
			sb.append("\"").append(LOG_TYPE_LOG4J_LOG_ERROR).append("\",");
			sb.append("$"+iObject+");");
			sb.append("}");
			sb.append("else if($"+iPriority+".equals(org.apache.log4j.Priority.FATAL)){");
			sb.append(holderClassName+".onError($0.getName(),");
			sb.append("\"").append(LOG_TYPE_LOG4J_LOG_FATAL).append("\",");
			sb.append("$"+iObject+");");
			sb.append("}");
			sb.append("}");
		}else{
			sb.append("{ ");
			sb.append("if($").append(iPriority).append(".equals(org.apache.log4j.Priority.ERROR))");
			sb.append("{");
			sb.append(holderClassName+".onError($0.getName(),");
			sb.append("\"").append(LOG_TYPE_LOG4J_LOG_ERROR).append("\",");
			sb.append("$"+iObject+",$").append(iThrowable).append(");");
			sb.append("}");
			sb.append("else if($"+iPriority+".equals(org.apache.log4j.Priority.FATAL)){");
			sb.append(holderClassName+".onError($0.getName(),");
			sb.append("\"").append(LOG_TYPE_LOG4J_LOG_FATAL).append("\",");
			sb.append("$"+iObject+",$").append(iThrowable).append(");");
			sb.append("}");
			sb.append("}");
		}
		originMethod.insertBefore(sb.toString());
		ExceptionHelper.clearLogContext(originMethod);
		LOG.info("Interceptor added for "+ JavassistUtil.getMethodFullName(originMethod));
	}
	
}
