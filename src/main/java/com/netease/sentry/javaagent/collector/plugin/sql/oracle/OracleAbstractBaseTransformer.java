/*
 * Rewrites a JDBC statement class with Javassist so that matching execute, executeUpdate and
 * executeQuery methods report timing and errors. transform parses the class bytes and makes sure
 * the pool's PhysicalConnection has the connection-id field and getter. It then lets each subclass
 * hook decide, per declared method, whether to call enhanceMethod. enhanceMethod renames the
 * original to a private "$sentryProxy" method and adds a copy under the original name whose
 * generated body reports to OracleCollector around a call to the renamed method. transform sets
 * executeSql before any hook runs, and generateMethodBody splices it into the generated source.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.plugin.helper.LogHelper;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.StringUtils;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;

public abstract class OracleAbstractBaseTransformer {
    /**
     * Holds a Java source expression, not SQL text, that the generated code evaluates on the
     * statement to get its SQL; it is overwritten on each transform call and read by
     * generateMethodBody.
     */
    private String executeSql;


    /**
     * executeSql must be non-blank because it is pasted verbatim into generated source; for
     * example "getOriginalSql()" becomes a call on the instrumented statement.
     */
    protected byte[] transform(ClassLoader loader, byte[] classfileBuffer, String executeSql) throws Exception {
        if (StringUtils.isBlank(executeSql)) {
            throw new IllegalArgumentException("OracleAbstractBaseTransformer 'executeSql' paramter not support blank.");
        }
        this.executeSql = executeSql;
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        // Runs before any method is enhanced, so the generated bodies compile against
        // getSentryConnectionId on PhysicalConnection.
        initConnectionAttribute(pool);
        // The array is taken before copies are added, so the newly added methods are not visited
        // again; inherited methods are not included.
        CtMethod[] methods = cc.getDeclaredMethods();
        for (CtMethod method : methods) {
            String mname = method.getName();
            if ("executeUpdate".equals(mname)) {
                addInterceptorForExecuteUpdate(method, loader, cc);
            } else if ("execute".equals(mname)) {
                addInterceptorForExecute(method, loader, cc);
            } else if ("executeQuery".equals(mname)) {
                addInterceptorForExecuteQuery(method, loader, cc);
            }
        }
        // toBytecode freezes the CtClass; defrost lets the pool's entry for this class be modified
        // again later.
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }

    abstract void addInterceptorForExecuteUpdate(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws Exception;
    abstract void addInterceptorForExecute(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws Exception;
    abstract void addInterceptorForExecuteQuery(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws Exception;

    /**
     * Order matters: the original is renamed before the copy is added, so the copy can take the
     * original name without a clash.
     */
    protected void enhanceMethod(CtMethod originMethod, ClassLoader loader, CtClass clazz, String resultType) throws Exception {
        CtMethod newMethod = generateNewCtMethod(originMethod, loader, clazz, resultType);
        postProcessMethod(originMethod, newMethod);
        clazz.addMethod(newMethod);
    }

    /**
     * Probes with getDeclaredField and adds the field and getter only when NotFoundException
     * signals they are absent, so the pool's view of PhysicalConnection has the getter whether or
     * not OracleConnectionTransformer already added it.
     */
    protected void initConnectionAttribute(ClassPool pool) throws Exception {
        CtClass conCtClass = pool.get("oracle.jdbc.driver.PhysicalConnection");
        try {
            conCtClass.getDeclaredField("sentry_connection_id");
        } catch (NotFoundException e) {
            CtField enameField = CtField.make("private int sentry_connection_id=-1;", conCtClass);
            conCtClass.addField(enameField);
            CtMethod m = CtMethod.make("public int getSentryConnectionId() { return this.sentry_connection_id; }", conCtClass);
            conCtClass.addMethod(m);
        }
    }

    /**
     * Parameter and return classes are added to the class path through the loader so Javassist can
     * resolve them. The copy keeps the original signature and modifiers. The original is renamed
     * (executeQuery becomes executeQuery$sentryProxy) and made private, and the copy's body is
     * replaced with code that delegates to it.
     */
    protected CtMethod generateNewCtMethod(CtMethod originMethod, ClassLoader loader, CtClass clazz, String resultType) throws Exception {
        // add parameter and return class names to the class path
        // before copying the method
        JavassistUtil.MethodInfor methodInfo = JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
        for (String classname : methodInfo.getParamClassList()) {
            JavassistUtil.addToClassPathIfNotExist(classname, loader);
        }
        if (methodInfo.getReturnClassString() != null) {
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
        }
        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);
        String newMethodName = originMethod.getName() + "$sentryProxy";
        // set original method to a newMethodName
        originMethod.setName(newMethodName);
        // set original method as private
        int newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
        originMethod.setModifiers(newModifier);
        newMethod.setBody(generateMethodBody(newMethodName, resultType));
        return newMethod;
    }

    /**
     * The generated body has two phases. Phase one is guarded by isCollectorEnable and a catch
     * that only logs; it reads the connection id and starts the SQL and connection stats. Phase
     * two calls the renamed method with $$ (all original arguments), reports any Throwable to both
     * stats and rethrows it, and records the elapsed nanoseconds in finally. Each stats object
     * stays null when collection is off or a lookup returns null, and every use is null-checked,
     * so the original call always runs.
     */
    protected String generateMethodBody(String newMethodName, String resultType) {
        String connectionStatsName = OracleConnectionStats.class.getName();
        String sqlStatsName = OracleSqlStats.class.getName();
        String collector = OracleCollector.class.getName();
        String logHelper = LogHelper.class.getName();
        StringBuilder body = new StringBuilder();
        body.append("{");
        body.append("int cnid=-1;");
        body.append(sqlStatsName+" sqlStats=null;");
        body.append(connectionStatsName+" connectionStats= null;");
        body.append("long startTime=System.nanoTime();");
        // resultType must be the exact source type of the return value, such as "int" or
        // "java.sql.ResultSet", for the declaration and the return to compile.
        body.append(resultType + " result;");
        body.append("try{");
        body.append("if(" + collector + ".isCollectorEnable()){");
        // $0 is Javassist's this; if the cast fails, the surrounding catch only logs the error and
        // the stats stay null.
        body.append("oracle.jdbc.driver.PhysicalConnection cImpl=(oracle.jdbc.driver.PhysicalConnection)$0.connection;");
        body.append("cnid=cImpl.getSentryConnectionId();");
        body.append("sqlStats="+collector+".onSqlStart("+this.executeSql+");");
        body.append("connectionStats="+collector+".onConnectionStart(cnid);");
        body.append("}");
        body.append("}catch(Throwable t){");
        body.append(logHelper+".error(t);");
        body.append("}");

        body.append("try{");
        body.append(" result = " + newMethodName + "($$);");
        body.append("}catch(Throwable t){");
        body.append("if(null != sqlStats){sqlStats.onThrowable(t);}");
        body.append("if(null != connectionStats){connectionStats.onThrowable(t);}");
        body.append("throw t;");
        body.append("}finally{");
        body.append("try{");
        body.append("long timeUsed=System.nanoTime()-startTime;");
        body.append("if(null != sqlStats){sqlStats.onFinally(timeUsed);}");

        // The SQL expression is evaluated again here, after the call, so the connection stats can
        // record the slowest SQL.
        body.append("if(null != connectionStats){connectionStats.onFinally(timeUsed,"+this.executeSql+");}");
        body.append("}catch(Throwable t){");
        body.append(logHelper+".error(t);");
        body.append("}");
        body.append("}");
        body.append(" return result;");
        body.append("}");
        return body.toString();
    }


    /**
     * Annotations move to the public copy and are stripped from the private original, so the
     * public method carries them and the renamed one does not.
     */
    protected void postProcessMethod(CtMethod originMethod, CtMethod newMethod) {
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
    }
}
