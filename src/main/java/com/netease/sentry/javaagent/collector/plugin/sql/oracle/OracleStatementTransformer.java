/*
 * Instruments the Oracle driver's OracleStatement class so that its execute methods taking SQL
 * text get timing interceptors. getNames announces the single internal class name this transformer
 * handles. transform hands the work to the inherited transform, passing the Javassist expression
 * for the first method argument. Each addInterceptorFor override filters a candidate method by its
 * first parameter type, its return type and, for update and query, public visibility. It then
 * hands the method to enhanceMethod along with the return type's name as text.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class OracleStatementTransformer extends OracleAbstractBaseTransformer implements NamedTransformer {
	private static Logger LOG=CollectorLogFactory.getLogger(OracleStatementTransformer.class);
    /**
     * Holds slash-separated internal class names, the form the JVM passes to class transformers;
     * it is filled once in the constructor.
     */
    Set <String> set=new HashSet <String>();
    public OracleStatementTransformer() {
    	set.add("oracle/jdbc/driver/OracleStatement");
	}

    @Override
    public Set <String> getNames() {
        return set;
    }

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
		LOG.info("into OracleStatementTranformer transfomer,loader="+loader);
		  // "$1" is Javassist's notation for the first parameter of an instrumented method, which
		  // the filters below require to be a String.
		  byte[] bb=transform(loader, classfileBuffer,"$1");
		  LOG.info("into OracleStatementTransformer transfomer end");
		return bb;
	}

	@Override
	public void addInterceptorForExecuteUpdate(CtMethod originMethod, ClassLoader loader, CtClass clazz)
			throws Exception {
		// Non-public overloads are skipped without logging.
		if(!Modifier.isPublic(originMethod.getModifiers())){
			return;
		}

		CtClass[] paramTypes = originMethod.getParameterTypes();
		// Methods without arguments cannot carry SQL text, so they are skipped with a severe log
		// entry.
		if (paramTypes == null || paramTypes.length == 0) {
			LOG.severe("params is null:"+originMethod.getLongName());
			return;
		}
		if (!paramTypes[0].getName().equals("java.lang.String")) {
			LOG.severe("first parameter is not String"+ originMethod.getLongName());
		   return;
		}
		// Only overloads returning int are enhanced; any other return type returns silently, with
		// no log entry.
		if(originMethod.getReturnType().equals(CtClass.intType)){
			enhanceMethod(originMethod, loader, clazz, "int");
			LOG.info("Interceptor added for Statement executeUpdate :"+clazz.getName()+"."+originMethod.getName()+JavassistUtil.getMethdParameterInfo(originMethod.getSignature()));
		}
	}

	@Override
	public void addInterceptorForExecute(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws Exception {
		// Unlike the update and query hooks, this one has no public-visibility check, so
		// non-public execute methods that match the signature are enhanced too.
		CtClass[] paramTypes = originMethod.getParameterTypes();
		if (paramTypes == null || paramTypes.length == 0) {
			LOG.severe("params is null:"+originMethod.getLongName());
			return;
		}
		if (!paramTypes[0].getName().equals("java.lang.String")) {
			LOG.severe("first parameter is not String"+ originMethod.getLongName());
		   return;
		}
		// Only overloads returning boolean qualify.
		if(! originMethod.getReturnType().equals(CtClass.booleanType)){
			LOG.severe("result type is not boolean"+originMethod.getLongName());
			return;
		}
          // The type name passed to enhanceMethod matches the checked return type, here "boolean",
          // just as "int" and "java.sql.ResultSet" are used in the other hooks.
          enhanceMethod(originMethod, loader, clazz, "boolean");
		  LOG.info("Interceptor added for Statement executeUpdate :"+clazz.getName()+"."+originMethod.getName()+JavassistUtil.getMethdParameterInfo(originMethod.getSignature()));

	}

	@Override
	public void addInterceptorForExecuteQuery(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws Exception {
		if(!Modifier.isPublic(originMethod.getModifiers())){
			return;
		}
		CtClass[] paramTypes = originMethod.getParameterTypes();
		if (paramTypes == null || paramTypes.length == 0) {
			LOG.severe("params is null:"+originMethod.getLongName());
			return;
		}
		if (!paramTypes[0].getName().equals("java.lang.String")) {
			LOG.severe("first parameter is not String"+ originMethod.getLongName());
		   return;
		}
		// The check compares the name because ResultSet is a reference type, with no CtClass
		// constant like intType or booleanType.
		if(! originMethod.getReturnType().getName().equals("java.sql.ResultSet")){
			LOG.severe("result type is not java.sql.ResultSet"+originMethod.getLongName());
			return;
		}
			enhanceMethod(originMethod, loader, clazz, "java.sql.ResultSet");
		    LOG.info("Interceptor added for Statement executeUpdate :"+clazz.getName()+"."+originMethod.getName()+JavassistUtil.getMethdParameterInfo(originMethod.getSignature()));
		
	}
	

}
