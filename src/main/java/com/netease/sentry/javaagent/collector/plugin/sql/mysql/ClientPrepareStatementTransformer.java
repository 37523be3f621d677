/*
 * Rewrites the MySQL JDBC driver's ClientPreparedStatement as it loads, so that its public
 * no-argument execute, executeQuery and executeUpdate report timing, failures and row counts to
 * MysqlCollector. transform parses the class bytes into the default Javassist pool and adds a
 * private getOrigSqlBySentry() getter. It also makes sure the pool's ConnectionImpl carries a
 * sentry_connection_id field with a getter. For each matching method, the original is renamed to
 * name$sentryProxy and made private. A copy keeps the public signature and gets a generated body
 * that calls the collector around the renamed original.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.method.ClassAndMethod;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.trace.enhance.TraceEnhance;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class ClientPrepareStatementTransformer implements NamedTransformer {
    private static final Logger LOG = CollectorLogFactory.getLogger(ClientPrepareStatementTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<>();
        set.add("com/mysql/cj/jdbc/ClientPreparedStatement");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into ClientPrepareStatement transformer, loader = " + loader);
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        // The class is parsed from the incoming bytes rather than looked up, so edits apply to
        // exactly the definition being loaded.
        CtClass cc = pool.makeClass(ins);

        // This getter must be added before any interceptor body is compiled, because every
        // generated body calls getOrigSqlBySentry().
        CtMethod getSql = CtMethod.make(getSqlMethodBody(), cc);
        cc.addMethod(getSql);

        CtClass conCtClass = pool.get("com.mysql.cj.jdbc.ConnectionImpl");
        // The field and getter are added only when the field is absent. A second transform
        // therefore does not try to add them again. The field starts at -1.
        try {
            conCtClass.getDeclaredField("sentry_connection_id");
        } catch (NotFoundException e) {//如果找不到
            CtField enameField = CtField.make("private int sentry_connection_id = -1;", conCtClass);
            conCtClass.addField(enameField);
            CtMethod m = CtMethod.make("public int getSentryConnectionId() { return this.sentry_connection_id;}", conCtClass);
            conCtClass.addMethod(m);
        }


        // The array is fetched once before the loop, so the public copies added during the loop
        // are not visited again. Every overload with a matching name is passed in, and each
        // addInterceptor method filters out the ones it does not handle.
        CtMethod[] methods = cc.getDeclaredMethods();
        for (CtMethod method : methods) {
            String name = method.getName();
            if ("executeUpdate".equals(name)) {
                addInterceptorForExecuteUpdate(method, loader, cc);
            } else if ("execute".equals(name)) {
                addInterceptorForExecute(method, loader, cc);
            } else if ("executeQuery".equals(name)) {
                addInterceptorForExecuteQuery(method, loader, cc);
            }
        }
        return JavassistUtil.defrostAndToBytes(cc);
    }

    /**
     * Wraps the public no-argument int executeUpdate(). The generated body reports the returned
     * int as the updated row count and 0 as the read count.
     */
    private void addInterceptorForExecuteUpdate(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        boolean isTarget = Modifier.isPublic(originMethod.getModifiers())
                && (originMethod.getParameterTypes() == null || originMethod.getParameterTypes().length == 0)
                && originMethod.getReturnType().equals(CtClass.intType);

        if (!isTarget) {
            return;
        }
        // This runs before the rename, so whatever it inserts stays in the method that becomes the
        // private name$sentryProxy. The body set later on the public copy replaces that code in
        // the copy.
        TraceEnhance.mysqlTrace(originMethod, "getOrigSqlBySentry()");

        String methodName = originMethod.getName();
        JavassistUtil.MethodInfor methodInfo = JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
        // The parameter and return classes are made visible to the pool through the loader, so the
        // generated body can be compiled against them.
        for (String classname : methodInfo.getParamClassList()) {
            JavassistUtil.addToClassPathIfNotExist(classname, loader);
        }
        if (methodInfo.getReturnClassString() != null) {
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
        }

        // The class and method pair is used only in the log message below.
        String fullName = methodName + methodInfo.getTrimedMethodSiganiture();
        ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);

        // The copy is taken before the rename, so it keeps the public name and modifiers that
        // callers link against.
        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);

        String newMethodName = originMethod.getName() + "$sentryProxy";
        originMethod.setName(newMethodName);
        // Subtracting PUBLIC is valid only because isTarget has already required the public bit.
        // For example, public final (0x11) becomes private final (0x12).
        int newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
        originMethod.setModifiers(newModifier);
        StringBuilder body = new StringBuilder();
        body.append("{ ");
        String connectionStatsName = ConnectionStats.class.getName();
        String collectorName = MysqlCollector.class.getName();
        String SqlStatsName = SqlStats.class.getName();
        body.append("String origSql = getOrigSqlBySentry();");
        //no sql statement
        body.append("if(origSql == null){return ").append(newMethodName).append("($$);}");
        body.append("long startTime = 0;");
        body.append(SqlStatsName).append(" sqlStats = null;");
        // $0 is this. The connection id comes from the getter that was added to ConnectionImpl
        // above; any other connection (a multi-host proxy) gives -2, so nothing is recorded.
        body.append("int cnid = $0.connection instanceof com.mysql.cj.jdbc.ConnectionImpl ? ((com.mysql.cj.jdbc.ConnectionImpl)$0.connection).getSentryConnectionId() : -2;");
        // A null result from onConnectionStart turns off timing for this call. startTime stays 0,
        // and the finally block skips reporting.
        body.append(connectionStatsName).append(" connectionStats = ").append(collectorName).append(".onConnectionStart(cnid, origSql);");
        body.append("if(connectionStats != null){startTime = System.nanoTime();");
        // The configuration is read at transform time, so whether the detailed
        // onStart/onThrowable/onFinally calls exist is fixed into the class when it loads.
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append(" sqlStats = ").append(collectorName).append(".onStart(origSql, \"st_executeUpdate\");");
        }
        body.append("}");
        // result starts at 0 because the finally block reads it. A call that throws therefore
        // reports 0 updated rows.
        body.append("int result = 0;");
        body.append("try{");
        body.append(" result = ").append(newMethodName).append("($$);");
        body.append("return result;");
        body.append("}");
        // The throwable is recorded and then rethrown unchanged. The finally block still runs, so
        // a failed call is reported both as an exception and with its elapsed time.
        body.append("catch(Throwable t){");
        body.append("if(connectionStats != null){").append(collectorName).append(".onConnectionException(connectionStats, t, origSql);}");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats != null){").append(collectorName).append(".onThrowable(sqlStats,t);}");
        }
        body.append("throw t;");
        body.append("}");
        body.append("finally{");
        body.append("if(connectionStats != null){");
        body.append("long endTime = System.nanoTime();");
        body.append("long timeUsed = endTime - startTime;");
        body.append(collectorName).append(".onConnectionEnd(timeUsed, connectionStats, origSql, result, 0);");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats != null){").append(collectorName).append(".onFinally(sqlStats, timeUsed, result, 0);}");
        }
        body.append("}");
        body.append("}");
        body.append("}");
        newMethod.setBody(body.toString());

        // Annotations move from the renamed original to the public copy, so they stay on the
        // method that callers see.
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());

        // The copy is added only after its body is set, so the class never holds the copied method
        // without its interceptor body.
        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for ClientPrepareStatement executeUpdate :" + cam.getClassName() + "." + cam.getMethodName());

    }

    /**
     * Wraps the public no-argument executeQuery() that returns java.sql.ResultSet. It reports 0
     * updated rows and a read count taken from the result set.
     */
    private void addInterceptorForExecuteQuery(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        boolean isTarget = Modifier.isPublic(originMethod.getModifiers())
                && (originMethod.getParameterTypes() == null || originMethod.getParameterTypes().length == 0)
                && "java.sql.ResultSet".equals(originMethod.getReturnType().getName());

        if (!isTarget) {
            return;
        }
        TraceEnhance.mysqlTrace(originMethod, "getOrigSqlBySentry()");

        String methodName = originMethod.getName();
        JavassistUtil.MethodInfor methodInfo = JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
        for (String classname : methodInfo.getParamClassList()) {
            JavassistUtil.addToClassPathIfNotExist(classname, loader);
        }
        if (methodInfo.getReturnClassString() != null) {
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
        }

        String fullName = methodName + methodInfo.getTrimedMethodSiganiture();
        ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);

        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);

        String newMethodName = originMethod.getName() + "$sentryProxy";
        originMethod.setName(newMethodName);
        int newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
        originMethod.setModifiers(newModifier);
        StringBuilder body = new StringBuilder();
        body.append("{ ");
        String connectionStatsName = ConnectionStats.class.getName();
        String collectorName = MysqlCollector.class.getName();
        String SqlStatsName = SqlStats.class.getName();
        body.append("String origSql = getOrigSqlBySentry();");
        //no sql statement
        body.append("if(origSql == null){return ").append(newMethodName).append("($$);}");
        body.append("long startTime = 0;");
        body.append(SqlStatsName).append(" sqlStats = null;");
        // The connection id is resolved the same way as in the executeUpdate body.
        body.append("int cnid = $0.connection instanceof com.mysql.cj.jdbc.ConnectionImpl ? ((com.mysql.cj.jdbc.ConnectionImpl)$0.connection).getSentryConnectionId() : -2;");
        body.append(connectionStatsName).append(" connectionStats = ").append(collectorName).append(".onConnectionStart(cnid, origSql);");
        body.append("if(connectionStats != null){startTime = System.nanoTime();");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append(" sqlStats = ").append(collectorName).append(".onStart(origSql,\"st_executeQuery\");");
        }
        body.append("}");
        // resultset is used only inside the try block, so it needs no initial value. readRowCount
        // starts at 0 because the finally block reads it.
        body.append("java.sql.ResultSet resultset;");
        body.append("int readRowCount=0;");
        body.append("try{");
        body.append(" resultset = ").append(newMethodName).append("($$);");
        // Only a driver ResultSetImpl supplies a count. Any other result type, or a call that
        // throws before this point, leaves readRowCount at 0.
        body.append("if(resultset instanceof com.mysql.cj.jdbc.result.ResultSetImpl){");
        body.append("com.mysql.cj.jdbc.result.ResultSetImpl rimpl = (com.mysql.cj.jdbc.result.ResultSetImpl)resultset;");
        body.append("readRowCount = rimpl.getUpdateCount();");//TODO not so sure
        body.append("}");
        body.append(" return resultset;");
        body.append("}");
        body.append("catch(Throwable t){");
        body.append("if(connectionStats != null){").append(collectorName).append(".onConnectionException(connectionStats, t, origSql);}");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats != null){").append(collectorName).append(".onThrowable(sqlStats, t);}");
        }
        body.append("throw t;");
        body.append("}");
        body.append("finally{");
        body.append("if(connectionStats != null){");
        body.append("long endTime = System.nanoTime();");
        body.append("long timeUsed = endTime - startTime;");
        // The argument order is updated count, then read count, so a query reports 0 updated rows.
        body.append(collectorName).append(".onConnectionEnd(timeUsed, connectionStats, origSql, 0, readRowCount);");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats != null){").append(collectorName).append(".onFinally(sqlStats, timeUsed, 0, readRowCount);}");
        }
        body.append("}");
        body.append("}");
        body.append("}");
        newMethod.setBody(body.toString());

        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());

        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for ClientPrepareStatement executeQuery :" + cam.getClassName() + "." + cam.getMethodName());

    }


    /**
     * Wraps the public no-argument boolean execute(). After the original call, both counts are
     * read back from the statement.
     */
    private void addInterceptorForExecute(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        boolean isTarget = Modifier.isPublic(originMethod.getModifiers())
                && (originMethod.getParameterTypes() == null || originMethod.getParameterTypes().length == 0)
                && originMethod.getReturnType().equals(CtClass.booleanType);

        if (!isTarget) {
            return;
        }

        TraceEnhance.mysqlTrace(originMethod, "getOrigSqlBySentry()");


        String methodName = originMethod.getName();

        JavassistUtil.MethodInfor methodInfo = JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
        for (String classname : methodInfo.getParamClassList()) {
            JavassistUtil.addToClassPathIfNotExist(classname, loader);
        }
        if (methodInfo.getReturnClassString() != null) {
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
        }
        String fullName = methodName + methodInfo.getTrimedMethodSiganiture();
        ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);

        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);

        String newMethodName = originMethod.getName() + "$sentryProxy";
        originMethod.setName(newMethodName);
        int newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
        originMethod.setModifiers(newModifier);


        StringBuilder body = new StringBuilder();
        body.append("{ ");
        String connectionStatsName = ConnectionStats.class.getName();
        String collectorName = MysqlCollector.class.getName();
        String SqlStatsName = SqlStats.class.getName();
        body.append("String origSql = getOrigSqlBySentry();");
        //no sql statement
        body.append("if(origSql == null){return ").append(newMethodName).append("($$);}");
        body.append("long startTime = 0;");
        body.append(SqlStatsName).append(" sqlStats = null;");
        body.append("int cnid = $0.connection instanceof com.mysql.cj.jdbc.ConnectionImpl ? ((com.mysql.cj.jdbc.ConnectionImpl)$0.connection).getSentryConnectionId() : -2;");
        body.append(connectionStatsName).append(" connectionStats = ");
        body.append(collectorName).append(".onConnectionStart(cnid, origSql);");
        body.append("if(connectionStats != null){startTime = System.nanoTime();");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append(" sqlStats=").append(collectorName).append(".onStart(origSql,\"st_execute\");");
        }
        body.append("}");

        // result is read only on the normal return path, so it needs no initial value, unlike the
        // counts that the finally block reads.
        body.append("boolean result;");
        body.append("int readRowCount=0;");
        body.append("int updatedRowCount=0;");
        body.append("try{");
        body.append(" result = ").append(newMethodName).append("($$);");
        // Under JDBC, getUpdateCount returns -1 when the current result is a ResultSet, and
        // getResultSet returns null when the result is an update count. A null result set fails
        // the instanceof test, which leaves readRowCount at 0.
        body.append(" updatedRowCount = getUpdateCount();");
        body.append(" java.sql.ResultSet resultset = getResultSet();");//TODO check here
        body.append("if(resultset instanceof com.mysql.cj.jdbc.result.ResultSetImpl){");
        body.append("com.mysql.cj.jdbc.result.ResultSetImpl rimpl = (com.mysql.cj.jdbc.result.ResultSetImpl)resultset;");
        body.append("readRowCount = rimpl.getUpdateCount();");
        body.append("}");
        body.append(" return result;");
        body.append("}");
        body.append("catch(Throwable t){");
        body.append("if(connectionStats != null){").append(collectorName).append(".onConnectionException(connectionStats, t, origSql);}");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats != null){").append(collectorName).append(".onThrowable(sqlStats,t);}");
        }
        body.append("throw t;");
        body.append("}");
        body.append("finally{");
        body.append("if(connectionStats != null){");
        body.append("long endTime = System.nanoTime();");
        body.append("long timeUsed = endTime - startTime;");

        // Both counts are passed here. For a call that throws, each stays 0 unless it was set
        // before the exception.
        body.append(collectorName).append(".onConnectionEnd(timeUsed, connectionStats, origSql, updatedRowCount, readRowCount);");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats != null){").append(collectorName).append(".onFinally(sqlStats,timeUsed,updatedRowCount,readRowCount);}");

        }
        body.append("}");//end of if connection status not null
        body.append("}");//end of finally
        body.append("}");

        newMethod.setBody(body.toString());

        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());


        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  ClientPrepareStatement execute :" + cam.getClassName() + "." + cam.getMethodName());

    }

    /**
     * Builds the source of the private getter. It casts this.query to PreparedQuery and reads the
     * original SQL. Any Throwable on the way yields null, and a null makes every generated body
     * skip recording and call the original directly.
     */
    private String getSqlMethodBody() {
        StringBuilder sb = new StringBuilder();
        sb.append("private String getOrigSqlBySentry(){");
        sb.append("String origSql = null;");
        sb.append("try{");
        sb.append("origSql = ((com.mysql.cj.PreparedQuery) this.query).getOriginalSql();");
        sb.append("}catch(Throwable ignored){}");

        sb.append("return origSql;");
        sb.append("}");
        return sb.toString();
    }

}
