/*
 * Rewrites the MySQL driver's PreparedStatement class as it loads, so that its no-argument
 * execute, executeQuery and executeUpdate methods report timing, errors and row counts to
 * MysqlCollector. transform picks the driver package from the detected version and makes sure
 * ConnectionImpl in the class pool has a sentry_connection_id field and getter. It then passes
 * each matching method to an addInterceptor helper. Each helper renames the original to
 * name$sentryProxy and makes it private. It then adds a public copy under the original name, whose
 * generated body wraps the proxy call in onConnectionStart, onConnectionException and
 * onConnectionEnd calls, plus onStart, onThrowable and onFinally calls when the detail interceptor
 * setting is on.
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

public class PrepareStatementTransformer  implements NamedTransformer {
    private static Logger LOG= CollectorLogFactory.getLogger(PrepareStatementTransformer.class);
    @Override
    public Set<String> getNames() {
        Set<String> set=new HashSet<String>();
        // The pre-6 and 6+ driver class names are both matched; the version check in transform
        // tells them apart.
        set.add("com/mysql/jdbc/PreparedStatement");
        set.add("com/mysql/cj/jdbc/PreparedStatement");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into PreparedStatement transfomer,loader=" + loader);
        // The detected version is compared with V6_PLUS; UNKNOWN (-1) counts as below 6 and gets
        // Helper.PKG_ABOVE_5 from getMysqlPkgName.
        boolean isAbove6= Helper.decideMysqlVersion(className).ver>=MysqlVersion.V6_PLUS.ver;
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        // The class is built from the bytes handed to the transformer, so the edits apply to
        // exactly those bytes.
        CtClass cc = pool.makeClass(ins);
        //add field
        CtClass conCtClass=pool.get(getMysqlPkgName(isAbove6)+".ConnectionImpl");
        // getDeclaredField throws NotFoundException when the field is absent, so the field and
        // getter are added only once even when both PreparedStatement classes are transformed. The
        // starting id is -1, which differs from the -2 the wrappers use when the connection is not
        // a ConnectionImpl.
        try {
            conCtClass.getDeclaredField("sentry_connection_id");
        } catch (NotFoundException e) {
            CtField enameField=CtField.make("private int sentry_connection_id=-1;",conCtClass);
            conCtClass.addField(enameField);
            //add method
            CtMethod m=CtMethod.make("public int getSentryConnectionId() { return this.sentry_connection_id; }",conCtClass);
            conCtClass.addMethod(m);
        }
        CtMethod[] methods = cc.getDeclaredMethods();
        // Every declared method is visited, overloads included; each helper skips non-public
        // methods, methods with parameters and methods with an unexpected return type, so only the
        // no-argument forms are wrapped.
        for (CtMethod method : methods) {
            String mname=method.getName();
            if(mname.equals("executeUpdate")){
                addInterceptorForExecuteUpdate(method,loader,cc,isAbove6);
            }else if(mname.equals("execute")){
                addInterceptorForExecute(method,loader,cc,isAbove6);
            }else if(mname.equals("executeQuery")){
                addInterceptorForExecuteQuery(method,loader,cc,isAbove6);
            }

        }
        // Returns the rewritten bytes; the class is defrosted and dumped when
        // ConfigManager.isDumpClass() says so.
        return JavassistUtil.defrostAndToBytes(cc, ConfigManager.isDumpClass());
    }


    /**
     * Wraps the public, no-argument, int-returning executeUpdate; any other overload returns
     * unchanged.
     */
    private void addInterceptorForExecuteUpdate(CtMethod originMethod,ClassLoader loader,CtClass clazz,boolean isAbove6) throws CannotCompileException,
            NotFoundException, ClassNotFoundException {
        if (!Modifier.isPublic(originMethod.getModifiers())) {
            return;
        }

        // 判断参数，要求不能带参数
        CtClass[] paramTypes = originMethod.getParameterTypes();
        if (paramTypes != null && paramTypes.length != 0) {
            return;
        }
        // 判断返回类型必须是int
        if (!originMethod.getReturnType().equals(CtClass.intType)) {
            return;
        }

        //在方法中添加traceid，以便后续处理
        TraceEnhance.mysqlTrace(originMethod,"this.originalSql");
        // newMethod拷贝原有的方法的所有属性
        // 把loader填充到 JavassistUtil.MethodInfor.classList
        // 重置originMethod为proxy方法

        String methodName = originMethod.getName();

        JavassistUtil.MethodInfor methodInfo = JavassistUtil.getMethdParameterInfo(originMethod.getSignature());

        // Registers each parameter and return class name with the driver's class loader, so those
        // types can be resolved when the wrapper body is compiled.
        for (String classname : methodInfo.getParamClassList()) {
            JavassistUtil.addToClassPathIfNotExist(classname, loader);
        }

        if (methodInfo.getReturnClassString() != null) {
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
        }

        String fullName = methodName + methodInfo.getTrimedMethodSiganiture();

        ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);


        // The copy is taken before the rename, so it keeps the original public name and signature
        // and becomes the method that callers reach.
        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);

        String newMethodName = originMethod.getName() + "$sentryProxy";

        originMethod.setName(newMethodName);
        // Swaps the public bit for the private bit by arithmetic, which holds only because the
        // method was checked to be public above; e.g. public final 0x11 becomes 0x11 - 0x1 + 0x2 =
        // 0x12, private final.
        int newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
        originMethod.setModifiers(newModifier);
        StringBuilder body = new StringBuilder();

        body.append("{ ");
        String connectionStatsName=ConnectionStats.class.getName();
        String collectorName=MysqlCollector.class.getName();
        String SqlStatsName=SqlStats.class.getName();
        body.append("long startTime=0;");
        body.append(SqlStatsName+" sqlStats=null;");
        //连接相关监视
        body.append("int  cnid=$0.connection instanceof "+getMysqlPkgName(isAbove6)+".ConnectionImpl?(("+getMysqlPkgName(isAbove6)+".ConnectionImpl)$0.connection).getSentryConnectionId():-2;");
        body.append(connectionStatsName+" connectionStats=");
        body.append(collectorName+".onConnectionStart(cnid,this.originalSql);");
        // startTime is set only when onConnectionStart returned stats, and the finally block
        // reports only in that same case, so timeUsed is never computed from the initial 0.
        body.append("if(connectionStats!=null){startTime=System.nanoTime();");
        //sql相关监视,在配置里面
        if(ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append(" sqlStats=");
            body.append(collectorName + ".onStart(this.originalSql,\"st_executeUpdate\");");
        }
        body.append("}");
        body.append("int result=0;");
        body.append("try{");
        // $$ passes the (empty) argument list on to the renamed original.
        body.append(" result = "+newMethodName+"($$);");
        body.append(" return result;");
        body.append("}");
        // The exception is reported and rethrown unchanged; result stays 0, so the finally block
        // then records zero updated rows.
        body.append("catch(Throwable t){");
        body.append("if(connectionStats!=null){"+collectorName+".onConnectionException(connectionStats,t,this.originalSql);}");
        if(ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){"+collectorName+".onThrowable(sqlStats,t);}");
        }
        body.append("throw t;");
        body.append("}");
        body.append("finally{");
        body.append("if(connectionStats!=null){");
        body.append("long endTime=System.nanoTime();");
        body.append("long timeUsed=endTime-startTime;");
        // result is passed as the updated-row count, and 0 as rows read.
        body.append(collectorName+".onConnectionEnd(timeUsed,connectionStats,this.originalSql,result,0);");
        if(ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){" + collectorName + ".onFinally(sqlStats,timeUsed,result,0);}");
        }
        body.append("}");
        body.append("}");
        body.append("}");
        newMethod.setBody(body.toString());
        //拷贝origin的方法AnnotationdAttributes 到new,把origin的方法属性清空
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for prepareStatement executeUpdate :" + cam.getClassName() + "." + cam.getMethodName());

    }


    /**
     * Same wrapping as executeUpdate, but for the no-argument executeQuery returning
     * java.sql.ResultSet; other return types are logged and skipped, and the result set is
     * inspected after the call to fill readRowCount.
     */
    private void addInterceptorForExecuteQuery(CtMethod originMethod,ClassLoader loader,CtClass clazz,boolean isAbove6) throws CannotCompileException,
            NotFoundException, ClassNotFoundException {
        if (!Modifier.isPublic(originMethod.getModifiers())) {
            return;
        }

        // 判断参数，要求不能带参数
        CtClass[] paramTypes = originMethod.getParameterTypes();
        if (paramTypes != null && paramTypes.length != 0) {
            return;
        }
        // 判断返回类型必须是ResultSet
        if (!originMethod.getReturnType().getName().equals("java.sql.ResultSet")) {
            LOG.severe("result type is not java.sql.ResultSet"+originMethod.getLongName());
            return;
        }
        //在方法中添加traceid，以便后续处理
        TraceEnhance.mysqlTrace(originMethod,"this.originalSql");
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
        String connectionStatsName=ConnectionStats.class.getName();
        String collectorName=MysqlCollector.class.getName();
        String SqlStatsName=SqlStats.class.getName();
        body.append("long startTime=0;");
        body.append(SqlStatsName+" sqlStats=null;");
        //连接相关监视
        body.append("int  cnid=$0.connection instanceof "+getMysqlPkgName(isAbove6)+".ConnectionImpl?(("+getMysqlPkgName(isAbove6)+".ConnectionImpl)$0.connection).getSentryConnectionId():-2;");
        body.append(connectionStatsName+" connectionStats=");
        body.append(collectorName+".onConnectionStart(cnid,this.originalSql);");
        body.append("if(connectionStats!=null){startTime=System.nanoTime();");
        //sql相关监视,在配置里面
        if(ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append(" sqlStats=");
            body.append(collectorName + ".onStart(this.originalSql,\"st_executeQuery\");");
        }
        body.append("}");
        body.append("java.sql.ResultSet resultset;")	;
        body.append("int readRowCount=0;");
        body.append("try{");
        body.append(" resultset = "+newMethodName+"($$);");
        // Inserted after the proxy call inside the try, so readRowCount stays 0 if the query
        // throws.
        appendGetReadRowCountCode(isAbove6,body);
        body.append(" return resultset;");
        body.append("}");
        body.append("catch(Throwable t){");
        body.append("if(connectionStats!=null){"+collectorName+".onConnectionException(connectionStats,t,this.originalSql);}");
        if(ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){"+collectorName+".onThrowable(sqlStats,t);}");
        }
        body.append("throw t;");
        body.append("}");
        body.append("finally{");
        body.append("if(connectionStats!=null){");
        body.append("long endTime=System.nanoTime();");
        body.append("long timeUsed=endTime-startTime;");
        // Queries report 0 updated rows, together with the readRowCount taken from the result set.
        body.append(collectorName+".onConnectionEnd(timeUsed,connectionStats,this.originalSql,0,readRowCount);");
        if(ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){" + collectorName + ".onFinally(sqlStats,timeUsed,0,readRowCount);}");
        }
        body.append("}");
        body.append("}");
        body.append("}");
        newMethod.setBody(body.toString());
        // 拷贝origin的方法AnnotationdAttributes 到new,然后移除origin的属性
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());

        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  prepareStatement executeQuery :" + cam.getClassName() + "." + cam.getMethodName());

    }


    /**
     * Wraps the no-argument boolean execute; because it may run an update or a query, the body
     * then asks the statement for both its update count and its result set.
     */
    private void addInterceptorForExecute(CtMethod originMethod,ClassLoader loader,CtClass clazz,boolean isAbove6) throws CannotCompileException,
            NotFoundException, ClassNotFoundException {
        if (!Modifier.isPublic(originMethod.getModifiers())) {
            return;
        }

        // 判断参数，要求不能带参数
        CtClass[] paramTypes = originMethod.getParameterTypes();
        if (paramTypes != null && paramTypes.length != 0) {
            return;
        }
        // 判断返回类型必须是boolean
        if (!originMethod.getReturnType().equals(CtClass.booleanType)) {
            LOG.severe("result type is not boolean"+originMethod.getLongName());
            return;
        }

        //在方法中添加traceid，以便后续处理
        TraceEnhance.mysqlTrace(originMethod,"this.originalSql");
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

        String connectionStatsName=ConnectionStats.class.getName();
        String collectorName=MysqlCollector.class.getName();
        String SqlStatsName=SqlStats.class.getName();
        body.append("long startTime=0;");

        //连接相关监视
        body.append(SqlStatsName+" sqlStats=null;");
        body.append("int  cnid=$0.connection instanceof "+getMysqlPkgName(isAbove6)+".ConnectionImpl?(("+getMysqlPkgName(isAbove6)+".ConnectionImpl)$0.connection).getSentryConnectionId():-2;");
        body.append(connectionStatsName+" connectionStats=");
        body.append(collectorName+".onConnectionStart(cnid,this.originalSql);");
        body.append("if(connectionStats!=null){startTime=System.nanoTime();");
        //sql相关监视,在配置里面
        if(ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append(" sqlStats=");
            body.append(collectorName + ".onStart(this.originalSql,\"st_execute\");");
        }
        body.append("}");
        body.append("boolean result;");
        body.append("int readRowCount=0;");
        body.append("int updatedRowCount=0;");
        body.append("try{");
        body.append(" result = "+newMethodName+"($$);");
        // Per JDBC, getUpdateCount gives -1 when the result is a ResultSet, so a SELECT run
        // through execute reports -1 here. For an update, getResultSet gives null, the instanceof
        // check fails and readRowCount stays 0.
        body.append(" updatedRowCount = getUpdateCount();");
        body.append(" java.sql.ResultSet resultset =getResultSet();");
            appendGetReadRowCountCode(isAbove6,body);
        body.append(" return result;");
        body.append("}");
        body.append("catch(Throwable t){");
        body.append("if(connectionStats!=null){"+collectorName+".onConnectionException(connectionStats,t,this.originalSql);}");
        if(ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){"+collectorName+".onThrowable(sqlStats,t);}");
        }
        body.append("throw t;");
        body.append("}");
        body.append("finally{");
        body.append("if(connectionStats!=null){");
        body.append("long endTime=System.nanoTime();");
        body.append("long timeUsed=endTime-startTime;");
        body.append(collectorName+".onConnectionEnd(timeUsed,connectionStats,this.originalSql,updatedRowCount,readRowCount);");
        if(ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){" + collectorName + ".onFinally(sqlStats,timeUsed,updatedRowCount,readRowCount);}");
        }
        body.append("}");
        body.append("}");
        body.append("}");
        newMethod.setBody(body.toString());
        // 拷贝origin的方法AnnotationdAttributes 到new,然后移除origin的属性
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());

        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  prepareStatement execute :" + cam.getClassName() + "." + cam.getMethodName());

    }

    /**
     * Chooses the driver package prefix for the ConnectionImpl name, used both in pool.get and in
     * the generated casts.
     */
    private String getMysqlPkgName(boolean isAbove6){
        return isAbove6?Helper.PKG_ABOVE_6 :Helper.PKG_ABOVE_5;
    }

    //生成从resultset读取行数到readRowCount的代码
    private void appendGetReadRowCountCode(boolean isAbove6,StringBuilder codeBuilder){
        // The 6+ driver's ResultSetImpl is in com.mysql.cj.jdbc.result and the older one in
        // com.mysql.jdbc. The instanceof guard leaves readRowCount at 0 for null or other result
        // sets; otherwise it stores that ResultSetImpl's getUpdateCount value.
        if(isAbove6){
            codeBuilder.append("if(resultset instanceof com.mysql.cj.jdbc.result.ResultSetImpl){")
                    .append("com.mysql.cj.jdbc.result.ResultSetImpl rimpl=(com.mysql.cj.jdbc.result.ResultSetImpl)resultset;")
                    .append("readRowCount=rimpl.getUpdateCount();")
                    .append("}");
        }else{
            codeBuilder.append("if(resultset instanceof com.mysql.jdbc.ResultSetImpl){")
                    .append("com.mysql.jdbc.ResultSetImpl rimpl=(com.mysql.jdbc.ResultSetImpl)resultset;")
                    .append("readRowCount=rimpl.getUpdateCount();")
                    .append("}");
        }
    }
}
