/*
 * Rewrites the MySQL Connector/J StatementImpl class at load time, for both the com/mysql/jdbc and
 * com/mysql/cj/jdbc layouts, so that executeUpdate, execute and executeQuery report timing, errors
 * and row counts to MysqlCollector. transform first gives the pooled ConnectionImpl a
 * sentry_connection_id field and getter, then gives StatementImpl its own copy, filled in by each
 * constructor from its connection argument. Each qualifying public method is renamed to a private
 * name$sentryProxy. A generated public method with the original name then brackets the call with
 * onConnectionStart, onConnectionException and onConnectionEnd, plus onStart, onThrowable and
 * onFinally when the detail interceptor is on.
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
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class StatementTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(StatementTransformer.class);

    /**
     * Internal slash-separated names of the two classes this transformer handles; transform works
     * out the package layout from the name it receives.
     */
    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("com/mysql/jdbc/StatementImpl");
        set.add("com/mysql/cj/jdbc/StatementImpl");

        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
            throws Exception {
        // The layout flag picks every class name in the generated code: the ConnectionImpl and
        // connection parameter types through getMysqlPkgName, and ResultSetImpl through
        // appendGetReadRowCountCode.
        boolean isAbove6 = Helper.decideMysqlVersion(className).ver >= MysqlVersion.V6_PLUS.ver;
        LOG.info("into StatementImpl transfomer,loader=" + loader + " isAbove6:" + isAbove6);

        // The default pool caches CtClass objects, so the ConnectionImpl fetched below is the same
        // instance on every call, and changes made to it persist between transforms.
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
		
		//为ConnectionImpl增加sentry_connection_id字段和获取方法(若不存在)
        CtClass conCtClass = pool.get(getMysqlPkgName(isAbove6)+".ConnectionImpl");
        // The field lookup makes this step run once: after the first StatementImpl transform adds
        // the field and getter, later transforms find them and skip adding them again. The getter
        // must exist on the pooled ConnectionImpl before the generated StatementImpl code that
        // calls getSentryConnectionId can compile.
        try {
            conCtClass.getDeclaredField("sentry_connection_id");
        } catch (NotFoundException e) {
            CtField ename = CtField.make("private int sentry_connection_id=-1;", conCtClass);
            conCtClass.addField(ename);

            CtMethod m = CtMethod.make("public int getSentryConnectionId() { return this.sentry_connection_id; }", conCtClass);
            conCtClass.addMethod(m);
        }    

        // StatementImpl's own field defaults to -2, the same value the wrappers use when the
        // connection is not a ConnectionImpl, so -2 marks an id that could not be obtained.
        CtField ename = CtField.make("private int sentry_connection_id=-2;", cc);
        cc.addField(ename);
        CtConstructor[] constructors = cc.getConstructors();
        for (CtConstructor c : constructors) {
            obtainConnectionId(c, isAbove6);
        }

        // Only methods declared directly on StatementImpl are examined. Each helper rechecks
        // visibility, parameters and return type and returns without changes when they do not
        // match, so overloads of another shape keep their original code.
        CtMethod[] methods = cc.getDeclaredMethods();
        for (CtMethod method : methods) {
            String mname = method.getName();
            if (mname.equals("executeUpdate")) {
                addInterceptorForExecuteUpdate(method, loader, cc, isAbove6);
            } else if (mname.equals("execute")) {
                addInterceptorForExecute(method, loader, cc, isAbove6);
            } else if (mname.equals("executeQuery")) {
                addInterceptorForExecuteQuery(method, loader, cc, isAbove6);
            }
        }

        // toBytecode freezes the CtClass; defrost lets the pooled instance be modified again if
        // the same class is transformed later.
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }


    /**
     * Prepends code to one constructor that copies the connection's sentry_connection_id into the
     * new statement. A constructor with no parameters, or with no MySQLConnection or
     * JdbcConnection parameter, is only logged, and its field stays at -2.
     */
    private void obtainConnectionId(CtConstructor con, boolean isAbove6) throws NotFoundException, CannotCompileException {
        CtClass[] paramTypes = con.getParameterTypes();
        if(paramTypes==null||paramTypes.length==0){
            LOG.severe("constructor parameter is null:"+con.toString());
            return;
        }
        boolean matched = false;
        int matchedIndex = -1;
        // Counting starts at 1 because Javassist names parameters $1, $2 and so on. For a
        // constructor (JdbcConnection, String) the match is at 1, and the inserted code reads $1.
        int i = 1;
        /** 找到MySQLConnection或JdbcConnection参数的位置(从1开始)
        * */
        for (CtClass c : paramTypes) {
            String pname = c.getName();
            if (pname.equals(getMysqlPkgName(isAbove6) + ".MySQLConnection") || pname.equals(getMysqlPkgName(isAbove6) + ".JdbcConnection")) {
                matched = true;
                matchedIndex = i;
                break;
            }
            i++;
        }
        //如果没能找到对应传参位置,则记录错误日志
        if (matched&&matchedIndex>0) {
            StringBuilder sb = new StringBuilder();
            sb.append("{");

            // The instanceof test guards the cast, because only ConnectionImpl receives the added
            // getter; any other connection leaves the field at -2.
            sb.append("if ($" + matchedIndex + " instanceof " + getMysqlPkgName(isAbove6) + ".ConnectionImpl)");
            sb.append("{");
            sb.append(getMysqlPkgName(isAbove6) + ".ConnectionImpl cImpl=(" + getMysqlPkgName(isAbove6) + ".ConnectionImpl)$" + matchedIndex + ";");
            // In Javassist source, $0 is this, so the statement's own field receives the
            // connection's id.
            sb.append("$0.sentry_connection_id=cImpl.getSentryConnectionId();");
            sb.append("}");

            sb.append("}");
            con.insertBefore(sb.toString());
            LOG.info("added construtor successfully:" + con);
        } else {
            LOG.severe("not matched MySQLConnection or JdbcConnection param for StatementImpl constructor");
        }
    }
    
    /**
    * 将executeUpdate方法能力增强
    * */
    private void addInterceptorForExecuteUpdate(CtMethod originMethod, ClassLoader loader, CtClass clazz, boolean isAbove6) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        // Only a public method that returns int and takes a String first parameter is wrapped. The
        // generated body passes $1 to the collector as the SQL text and reports the return value
        // as the updated row count. Any other method returns unchanged.
        if (!Modifier.isPublic(originMethod.getModifiers())) {
            return;
        }

        CtClass[] paramTypes = originMethod.getParameterTypes();

		//增强判断,避免传参为空,或者第一个传参不是String,从而导致插桩异常
        if(paramTypes==null||paramTypes.length==0){
            LOG.severe("params is null:"+originMethod.getLongName());
            return;
        }

        if (!paramTypes[0].getName().equals("java.lang.String")) {
            LOG.severe("first parameter is not String"+originMethod.getLongName());
            return;
        }

        if (!originMethod.getReturnType().equals(CtClass.intType)) {
            return;
        }

        String methodName = originMethod.getName();
        // Each parameter class and the return class from the signature are passed, with the
        // application's loader, to JavassistUtil.addToClassPathIfNotExist before the wrapper body
        // is compiled against them.
        JavassistUtil.MethodInfor methodInfo = JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
        for (String classname : methodInfo.getParamClassList()) {
            JavassistUtil.addToClassPathIfNotExist(classname, loader);
        }

        if (methodInfo.getReturnClassString() != null) {
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
        }

        String fullName = methodName + methodInfo.getTrimedMethodSiganiture();
        ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);
        // The copy is taken before the rename, so it keeps the original public name and signature
        // and becomes the wrapper whose body is replaced below. The original bytecode lives on
        // under the proxy name.
        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);
        String newMethodName = originMethod.getName() + "$sentryProxy";
        originMethod.setName(newMethodName);
        // Subtracting PUBLIC and adding PRIVATE only works because the method was already checked
        // to be public; for example, public final (0x11) becomes private final (0x12).
        int newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;//private
        originMethod.setModifiers(newModifier);

        StringBuilder body = new StringBuilder();
        body.append("{ ");
        String connectionStatsName = ConnectionStats.class.getName();
        String collectorName = MysqlCollector.class.getName();
        String SqlStatsName = SqlStats.class.getName();

        body.append("long startTime=0;");
        body.append(SqlStatsName + " sqlStats=null;");
        // In the generated code, $0.connection is the statement's connection field. The value -2
        // is used when that field is not a ConnectionImpl, matching the statement field's default.
        body.append("int  cnid=$0.connection instanceof " + getMysqlPkgName(isAbove6) + ".ConnectionImpl?((" + getMysqlPkgName(isAbove6) + ".ConnectionImpl)$0.connection).getSentryConnectionId():-2;");

        body.append(connectionStatsName + " connectionStats=");
        body.append(collectorName + ".onConnectionStart(cnid,$1);");
        // When onConnectionStart returns null, nothing is timed or recorded: sqlStats stays null
        // and the finally block skips all reporting. The detail-interceptor setting is read at
        // transform time, so it decides whether onStart calls exist in this class's bytecode at
        // all.
        body.append("if(connectionStats!=null){startTime=System.nanoTime();");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append(" sqlStats=");
            body.append(collectorName + ".onStart($1,\"st_executeUpdate\");");
        }
        body.append("}");

        body.append("int result=0;");
        body.append("try{");

        // $$ forwards all original arguments to the renamed method, so the same wrapper text works
        // for every overload that passed the checks.
        body.append(" result = " + newMethodName + "($$);");
        body.append(" return result;");

        body.append("}");
        body.append("catch(Throwable t){");

        // The throwable is reported and rethrown unchanged, and the finally block still runs. A
        // failed call is therefore reported both as an exception and as a completed call with
        // result 0.
        body.append("if(connectionStats!=null){" + collectorName + ".onConnectionException(connectionStats,t,$1);}");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){" + collectorName + ".onThrowable(sqlStats,t);}");
        }
        body.append("throw t;");

        body.append("}");
        body.append("finally{");
        body.append("if(connectionStats!=null){");
        body.append("long endTime=System.nanoTime();");
        body.append("long timeUsed=endTime-startTime;");
        // For executeUpdate, the returned int is passed as the updated count and the read count is
        // 0; timeUsed is a difference of System.nanoTime values.
        body.append(collectorName + ".onConnectionEnd(timeUsed,connectionStats,$1,result,0);");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){" + collectorName + ".onFinally(sqlStats,timeUsed,result,0);}");
        }
        body.append("}");
        body.append("}");
        body.append("}");
        newMethod.setBody(body.toString());

        // Annotations move from the renamed private method to the public wrapper, so the visible
        // method keeps them and they are not duplicated.
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  executeUpdate :" + cam.getClassName() + "." + cam.getMethodName());

    }

    /**
    * 将executeQuery方法能力增强
    * */
    private void addInterceptorForExecuteQuery(CtMethod originMethod, ClassLoader loader, CtClass clazz, boolean isAbove6) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        // Wraps executeQuery the same way as executeUpdate, except that the method must return
        // java.sql.ResultSet, the updated count reported is 0, and the read count comes from the
        // result set.
        if (!Modifier.isPublic(originMethod.getModifiers())) {
            return;
        }

        CtClass[] paramTypes = originMethod.getParameterTypes();
        if(paramTypes==null||paramTypes.length==0){
            LOG.severe("params is null:"+originMethod.getLongName());
            return;
        }

        if (!paramTypes[0].getName().equals("java.lang.String")) {
            LOG.severe("first parameter is not String"+originMethod.getLongName());
            return;
        }

        if (!originMethod.getReturnType().getName().equals("java.sql.ResultSet")) {
            LOG.severe("result type is not java.sql.ResultSet"+originMethod.getLongName());
            return;
        }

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
        int newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;//private
        originMethod.setModifiers(newModifier);

        StringBuilder body = new StringBuilder();
        body.append("{ ");
        String connectionStatsName = ConnectionStats.class.getName();
        String collectorName = MysqlCollector.class.getName();
        String SqlStatsName = SqlStats.class.getName();

        body.append("long startTime=0;");
        body.append(SqlStatsName + " sqlStats=null;");
        body.append("int  cnid=$0.connection instanceof " + getMysqlPkgName(isAbove6) + ".ConnectionImpl?((" + getMysqlPkgName(isAbove6) + ".ConnectionImpl)$0.connection).getSentryConnectionId():-2;");

        body.append(connectionStatsName + " connectionStats=");
        body.append(collectorName + ".onConnectionStart(cnid,$1);");
        body.append("if(connectionStats!=null){startTime=System.nanoTime();");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append(" sqlStats=");
            body.append(collectorName + ".onStart($1,\"st_executeQuery\");");
        }
        body.append("}");

        // The code emitted by appendGetReadRowCountCode assigns and reads locals named resultset
        // and readRowCount, so they must be declared under these names before it is appended.
        body.append("java.sql.ResultSet resultset;");
        body.append("int readRowCount=0;");
        body.append("try{");

        body.append(" resultset = " + newMethodName + "($$);");
        // The read count is taken after the proxied call returns and before the result set is
        // handed back; if the call throws, readRowCount stays 0.
        appendGetReadRowCountCode(isAbove6, body);
        body.append(" return resultset;");

        body.append("}");
        body.append("catch(Throwable t){");

        body.append("if(connectionStats!=null){" + collectorName + ".onConnectionException(connectionStats,t,$1);}");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){" + collectorName + ".onThrowable(sqlStats,t);}");
        }
        body.append("throw t;");

        body.append("}");
        body.append("finally{");
        body.append("if(connectionStats!=null){");
        body.append("long endTime=System.nanoTime();");
        body.append("long timeUsed=endTime-startTime;");
        body.append(collectorName + ".onConnectionEnd(timeUsed,connectionStats,$1,0,readRowCount);");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){" + collectorName + ".onFinally(sqlStats,timeUsed,0,readRowCount);}");
        }
        body.append("}");
        body.append("}");
        body.append("}");

        newMethod.setBody(body.toString());

        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  executeQuery :" + cam.getClassName() + "." + cam.getMethodName());

    }

    /**
    * 将执行方法能力增强
    * */
    private void addInterceptorForExecute(CtMethod originMethod, ClassLoader loader, CtClass clazz, boolean isAbove6) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        // Wraps boolean execute(String, ...) the same way. Because execute may either update or
        // query, both counts are read back from the statement after the call.
        if (!Modifier.isPublic(originMethod.getModifiers())) {
            return;
        }

        CtClass[] paramTypes = originMethod.getParameterTypes();
        if(paramTypes==null||paramTypes.length==0){
            LOG.severe("params is null:"+originMethod.getLongName());
            return;
        }

        if (!paramTypes[0].getName().equals("java.lang.String")) {
            LOG.severe("first parameter is not String"+originMethod.getLongName());
            return;
        }

        if (!originMethod.getReturnType().equals(CtClass.booleanType)) {
            LOG.severe("result type is not boolean"+originMethod.getLongName());
            return;
        }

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
        int newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;//private
        originMethod.setModifiers(newModifier);

        StringBuilder body = new StringBuilder();
        body.append("{ ");
        String connectionStatsName = ConnectionStats.class.getName();
        String collectorName = MysqlCollector.class.getName();
        String SqlStatsName = SqlStats.class.getName();

        body.append("long startTime=0;");
        body.append(SqlStatsName + " sqlStats=null;");
        body.append("int  cnid=$0.connection instanceof " + getMysqlPkgName(isAbove6) + ".ConnectionImpl?((" + getMysqlPkgName(isAbove6) + ".ConnectionImpl)$0.connection).getSentryConnectionId():-2;");

        body.append(connectionStatsName + " connectionStats=");
        body.append(collectorName + ".onConnectionStart(cnid,$1);");
        body.append("if(connectionStats!=null){startTime=System.nanoTime();");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append(" sqlStats=");
            body.append(collectorName + ".onStart($1,\"st_execute\");");
        }

        body.append("}");


        body.append("int updatedRowCount=0;");
        body.append("int readRowCount=0;");
        body.append("boolean result;");
        body.append("try{");

        body.append(" result = " + newMethodName + "($$);");
        // The unqualified getUpdateCount() and getResultSet() compile as calls on this statement,
        // so they report the outcome of the call just made. They sit inside the try, so an
        // exception from them is reported as a failure of execute itself.
        body.append(" updatedRowCount = getUpdateCount();");
        // The local must be named resultset, because appendGetReadRowCountCode refers to it by that
        // name.
        body.append(" java.sql.ResultSet resultset = getResultSet();");
        appendGetReadRowCountCode(isAbove6, body);
        body.append(" return result;");

        body.append("}");
        body.append("catch(Throwable t){");

        body.append("if(connectionStats!=null){" + collectorName + ".onConnectionException(connectionStats,t,$1);}");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){" + collectorName + ".onThrowable(sqlStats,t);}");
        }
        body.append("throw t;");

        body.append("}");
        body.append("finally{");
        body.append("if(connectionStats!=null){");
        body.append("long endTime=System.nanoTime();");
        body.append("long timeUsed=endTime-startTime;");
        // Both counts go to the collector; any count left unset because the call failed is
        // reported as 0.
        body.append(collectorName + ".onConnectionEnd(timeUsed,connectionStats,$1,updatedRowCount,readRowCount);");
        if (ConfigManager.isMysqlDetailInterceptorOn()) {
            body.append("if(sqlStats!=null){" + collectorName + ".onFinally(sqlStats,timeUsed,updatedRowCount,readRowCount);}");
        }
        body.append("}");
        body.append("}");
        body.append("}");

        newMethod.setBody(body.toString());

        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  execute :" + cam.getClassName() + "." + cam.getMethodName());

    }

    /**
     * Maps the layout flag to the Helper package prefix used in every generated ConnectionImpl and
     * connection type name.
     */
    private String getMysqlPkgName(boolean isAbove6){
        return isAbove6?Helper.PKG_ABOVE_6:Helper.PKG_ABOVE_5;
    }

    /**
     * Emits code that reads the row count through ResultSetImpl.getUpdateCount(). A null or
     * non-ResultSetImpl result fails the instanceof test and leaves readRowCount at 0. The class
     * names here are written out in full for each layout rather than built by getMysqlPkgName.
     */
    private void appendGetReadRowCountCode(boolean isAbove6,StringBuilder codeBuilder){
        if (isAbove6) {
            codeBuilder.append("if(resultset instanceof com.mysql.cj.jdbc.result.ResultSetImpl){")
                    .append("com.mysql.cj.jdbc.result.ResultSetImpl rimpl=(com.mysql.cj.jdbc.result.ResultSetImpl)resultset;")
                    .append("readRowCount=rimpl.getUpdateCount();")
                    .append("}");
        } else {
            codeBuilder.append("if(resultset instanceof com.mysql.jdbc.ResultSetImpl){")
                    .append("com.mysql.jdbc.ResultSetImpl rimpl=(com.mysql.jdbc.ResultSetImpl)resultset;")
                    .append("readRowCount=rimpl.getUpdateCount();")
                    .append("}");
        }
    }
}
