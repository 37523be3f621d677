/*
 * Instruments Log4j 2 core Logger and AsyncLogger classes. It injects, at the start of
 * logMessage(String, Level, Marker, Message, Throwable) and of log(Level, Marker, String,
 * StackTraceElement, Message, Throwable), a check that reports ERROR and FATAL events to
 * ExceptionCollector with the formatted message and the Throwable. ExceptionHelper then appends
 * clearContext to each. Unlike CommonLogTransformer, transform does not check className, and it
 * resolves types through a class pool tied to the class's loader. addInterceptorForError is a
 * generic variant that picks the message and Throwable arguments by their parameter types.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Entrance of Log4j2
 */
public class Log4j2Transformer implements NamedTransformer {

	private static Logger LOG=CollectorLogFactory.getLogger(Log4j2Transformer.class);
	
	public static final String LOG_TYPE_LOG4J2_ERROR="log4j2_error";
	public static final String LOG_TYPE_LOG4J2_FATAL="log4j2_fatal";

	private static Set<String> namesSet = new HashSet<String>();

	static {
		namesSet.add("org/apache/logging/log4j/core/Logger");
		namesSet.add("org/apache/logging/log4j/core/async/AsyncLogger");
	}

	public Set<String> getNames() {
		return namesSet;
	}

	@SuppressWarnings("unused")
	public byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws Exception {
		LOG.info("into Log4j2Transformer...");
		String  version=Util.getJarVersionFromProtectionDomain(protectionDomain);
        ExceptionCollector.setLog4j2Version(version);
		// A pool bound to the loader lets the Log4j types named in the injected source resolve.
		ClassPool pool = JavassistUtil.getClassPool(loader);
		InputStream ins = new ByteArrayInputStream(classfileBuffer);
		CtClass cc = pool.makeClass(ins);

		//public void logMessage(final String fqcn, final Level level, final Marker marker, final Message message, final Throwable t)
		CtMethod[] methods = cc.getDeclaredMethods("logMessage");
		for (CtMethod method : methods) {
			// Matches the descriptor by prefix, so the return type is ignored; logMessage
			// overloads with other parameter lists are left alone.
			if (method.getSignature().startsWith("(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)")) {
				addInterceptorLogMessage(method, cc);
			}
		}
		
		//public void log(final Level level, final Marker marker, final String fqcn, final StackTraceElement location, final Message message, final Throwable throwable) {
		try{
			// If any of these types or the log method cannot be found, the Throwable is swallowed
			// and the class is still returned with only its logMessage hooks.
			CtClass[] params = JavassistUtil.getCtClasses(loader,"org.apache.logging.log4j.Level",
                    "org.apache.logging.log4j.Marker","java.lang.String","java.lang.StackTraceElement",
                    "org.apache.logging.log4j.message.Message","java.lang.Throwable");
			CtMethod logMethod = cc.getDeclaredMethod("log", params);
			addInterceptorLog(logMethod);
		}catch(Throwable e)
		{
			
		}

		LOG.info("end Log4j2Transformer");
		return JavassistUtil.defrostAndToBytes(cc,true);
	}

	private void addInterceptorLogMessage(CtMethod method, CtClass cc) {
		StringBuilder builder = new StringBuilder();
		String collector = ExceptionCollector.class.getName();
		builder.append("{");
		// $2 is the Level argument. It is compared by identity with the Level constants, so only
		// ERROR and FATAL events are reported.
		builder.append("if($2 == org.apache.logging.log4j.Level.FATAL || $2 == org.apache.logging.log4j.Level.ERROR){");
		builder.append(collector).append(".onError($0.getName(),");
		// Chooses the log type: Level ERROR gives "log4j2_error", and FATAL gives "log4j2_fatal".
		builder.append("\"ERROR\".equals($2.name())?").append("\"").append(LOG_TYPE_LOG4J2_ERROR).append("\"").append(":").append("\"").append(LOG_TYPE_LOG4J2_FATAL).append("\"");
		// $4 is the Message, whose formatted text is passed, and $5 is the Throwable, which may be
		// null.
		builder.append(",$4.getFormattedMessage(), $5);");
		builder.append("}");
		builder.append("}");
		try {
			method.insertBefore(builder.toString());
			ExceptionHelper.clearLogContext(method);
		} catch (CannotCompileException e) {
			LOG.log(Level.SEVERE,"Log4j2Transformer logmessage compile exception",e);
		}

	}
	
	private void addInterceptorLog(CtMethod method) {
		StringBuilder builder = new StringBuilder();
		String collector = ExceptionCollector.class.getName();
		builder.append("{");
		// In log(...) the Level is $1, the Message $5 and the Throwable $6, so the same check uses
		// shifted indices.
		builder.append("if($1 == org.apache.logging.log4j.Level.FATAL || $1 == org.apache.logging.log4j.Level.ERROR){");
		builder.append(collector).append(".onError($0.getName(),");
		builder.append("\"ERROR\".equals($1.name())?").append("\"").append(LOG_TYPE_LOG4J2_ERROR).append("\"").append(":").append("\"").append(LOG_TYPE_LOG4J2_FATAL).append("\"");
		builder.append(",$5.getFormattedMessage(), $6);");
		builder.append("}");
		builder.append("}");
		try {
			method.insertBefore(builder.toString());
			ExceptionHelper.clearLogContext(method);
		} catch (CannotCompileException e) {
			LOG.log(Level.SEVERE,"Log4j2Transformer log compile exception",e);
		}

	}


	private void addInterceptorForError(CtMethod method, CtClass cc, String logType,ClassLoader loader) throws NotFoundException, CannotCompileException, ClassNotFoundException {

			// Every parameter and return type is added to the pool's class path first, so the
			// injected source can compile against them.
			JavassistUtil.MethodInfor methodInfo=JavassistUtil.getMethdParameterInfo(method.getSignature());

			for(String classname:methodInfo.getParamClassList())
			{
				JavassistUtil.addToClassPathIfNotExist(classname,loader);
			}
			if(methodInfo.getReturnClassString()!=null)
			{
				JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
			}

			String methodName=method.getName();
			String fullName=methodName+methodInfo.getTrimedMethodSiganiture();


			// Only public methods with at least one parameter receive a hook.
			if(!Modifier.isPublic(method.getModifiers()))
			{
				return;
			}

			int stringIdx=-1,objIdx=-1,throwableIx=-1,messageIdx=-1;
			CtClass []paramTypes=method.getParameterTypes();

			if(paramTypes==null||paramTypes.length==0)
			{
				return;
			}
			// Counting starts at 1 because Javassist names the first parameter $1, with $0 being
			// this.
			int flag=1;

			for(CtClass ct:paramTypes)
			{
				String  cname=ct.getName();
				// Each type keeps the position of its last occurrence. Example: error(String,
				// Throwable) gives stringIdx 1 and throwableIx 2.
				if(cname.equals("java.lang.String"))
				{
					stringIdx=flag;
				}
				if(cname.equals("java.lang.Object"))
				{
					objIdx=flag;
				}
				else if(cname.equals("java.lang.Throwable"))
				{
					throwableIx=flag;
				}else if(cname.equals("org.apache.logging.log4j.message.Message"))
				{
					messageIdx=flag;
				}

				flag++;
			}

			// The message argument is chosen in the order String, then Object, then Message. If
			// none is present, oindex stays 0 and no hook is added.
			int oindex=0;
			if(stringIdx>0)
			{
				oindex=stringIdx;
			}
			else if(objIdx>0)
			{
				oindex=objIdx;
			}
			else if(messageIdx>0)
			{
				oindex=messageIdx;
			}

			String holderClassName=ExceptionCollector.class.getName();

			// Without a Throwable parameter the three-argument onError is used. Otherwise the
			// Throwable's position is passed as well, for example
			// "onError($0.name,"<type>",$1,$2)".
			if(throwableIx<0)
			{
				if(oindex>0)
				{
					StringBuilder sb=new StringBuilder();
					// $0.name reads a field called name on the logger instance, so the target
					// class must have one for the source to compile.
					sb.append("{ " + holderClassName + ".onError($0.name,");
					sb.append("\"").append(logType).append("\",");
					sb.append("$").append(oindex);
					sb.append("); }");
					method.insertBefore(sb.toString());
					ExceptionHelper.clearLogContext(method);
					LOG.info("Interceptor added for log type:"+logType+","+fullName);
				}
			}

			else {
				if(oindex>0)
				{
					StringBuilder sb=new StringBuilder();
					sb.append("{ " + holderClassName + ".onError($0.name,");
					sb.append("\"").append(logType).append("\",");
					sb.append("$").append(oindex).append(",$").append(throwableIx);
					sb.append("); }");
					method.insertBefore(sb.toString());
					ExceptionHelper.clearLogContext(method);
					LOG.info("Interceptor added for log type:"+logType+","+fullName);
				}
			}

	}

}
