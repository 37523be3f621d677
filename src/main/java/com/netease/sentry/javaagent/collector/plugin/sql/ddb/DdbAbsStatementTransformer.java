/*
 * Instruments DDB statement classes with Javassist so that each chosen execute method reports
 * timing, row counts and errors to DdbCollector. transform parses the class bytes and makes sure
 * the DBConnection and DirectResultSet classes in the shared default pool carry the connection-id
 * getter and getReadCount that the generated code calls. It then adds a private extractReadCount
 * helper, copies the connection id in constructors that take a java.sql.Connection, and wraps each
 * method the subclass returns from getEnhanceMethods. Subclasses also supply the source expression
 * that yields the SQL text.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.ddb;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.ConnectionStats;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.SqlStats;
import com.netease.sentry.javaagent.collector.util.CodeBuilder;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.logging.Logger;

public abstract class DdbAbsStatementTransformer implements NamedTransformer, Const {

    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws Exception {
        ClassPool pool = ClassPool.getDefault();
        CtClass cc = pool.makeClass(new ByteArrayInputStream(classfileBuffer));

        // add field in dbconnection to mark connection id
        CtClass conCtClass = pool.get(CLS_DB_CONNECTION);
        try {
            conCtClass.getDeclaredField("sentry_connection_id");
        } catch (NotFoundException e) {
            CtField enameField = CtField.make("private int sentry_connection_id=-1;", conCtClass);
            conCtClass.addField(enameField);

            CtMethod m = CtMethod.make("public int getSentryConnectionId() { return this.sentry_connection_id; }", conCtClass);
            conCtClass.addMethod(m);
        }

        // 在 dbStatement 中增加记录连接id的属性
        CtField enameField = CtField.make("private int sentry_connection_id=-2;", cc);
        cc.addField(enameField);

        // extractReadCount casts to DirectResultSet and calls getReadCount, so that method is
        // added here when the class does not declare it yet.
        CtClass dRsCls = pool.get(CLS_DIRECT_RESULTSET);
        try {
            dRsCls.getDeclaredMethod("getReadCount", new CtClass[0]);
        } catch (NotFoundException e) {
            DdbDirectResultSetTransformer.makeGetReadCountMethod(dRsCls, loader);
        }
        addExtraReadCountMethod(cc);
        enhanceConstructors(cc, loader);
        List<CtMethod> methods = getEnhanceMethods(cc, loader);
        for (CtMethod method : methods) {
            doEnhance(cc, method, loader);
        }
        return JavassistUtil.defrostAndToBytes(cc, true);
    }

    private void enhanceConstructors(CtClass ctClass, ClassLoader classLoader) throws Exception {
        for (CtConstructor ctConstructor : ctClass.getConstructors()) {
            if (enhanceConstructor(ctConstructor, classLoader)) {
                this.getLogger().info("enhance constructor success");
            }
        }
    }


    /**
     * Generated helper that returns 0 when there is no result set, getReadCount() for a
     * DirectResultSet, resultCount() for a DBResultSet, and -1 for any other type; DdbCollector
     * turns negative counts into 0.
     */
    private void addExtraReadCountMethod(CtClass thisCls) throws CannotCompileException {
        String code = "private int extractReadCount(){";
        code += CodeBuilder.builder()
                .line("Object result = this.getResultSet();")
                ._if("result == null")
                .line("return 0;")
                ._elseIf("result instanceof " + CLS_DIRECT_RESULTSET)
                .cast(CLS_DIRECT_RESULTSET, "dbRet", "result")
                .line("return dbRet.getReadCount();")
                ._elseIf("result instanceof com.netease.backend.db.DBResultSet")
                .line("com.netease.backend.db.DBResultSet dbRet = (com.netease.backend.db.DBResultSet) result")
                .line("return dbRet.resultCount();")._endIf()
                .line("return -1;")
                .build();
        code += "}";
        thisCls.addMethod(CtMethod.make(code, thisCls));
    }

    /**
     * Returns true only when some parameter is a java.sql.Connection. That parameter's 1-based
     * index becomes the Javassist name, so for a constructor (DBConnection, String) the index is 1
     * and the hook reads $1. The id is copied only when the argument is a DBConnection at run
     * time.
     */
    private boolean enhanceConstructor(CtConstructor con, ClassLoader loader) throws NotFoundException, CannotCompileException, ClassNotFoundException {
        int connParamIndex = findParamIndex(con.getParameterTypes(), JavassistUtil.loadClass("java.sql.Connection", loader));
        if (connParamIndex > 0) {
            con.insertBeforeBody(CodeBuilder.builder()
                    ._if("$" + connParamIndex + " instanceof " + "com.netease.backend.db.DBConnection")
                    .cast(CLS_DB_CONNECTION, "_conn", "$" + connParamIndex)
                    .line("$0.sentry_connection_id = _conn.getSentryConnectionId();")
                    ._endIf()
                    .build());
            return true;
        }
        return false;
    }

    private void doEnhance(CtClass ctClass, CtMethod ctMethod, ClassLoader classLoader) throws Exception {
        String methodName = ctMethod.getName();

        String connectionStatsName = ConnectionStats.class.getName();
        String SqlStatsName = SqlStats.class.getName();
        // Connection stats come back null for a negative connection id, and SQL stats come back
        // null for prohibited SQL; each callback below is guarded by its own null check. Timing
        // starts only when connection stats exist. onFinally for the SQL stats sits inside the
        // connection-stats branch, so it runs only when both are non-null. Every wrapped method is
        // reported with the type "st_executeUpdate".
        String body = CodeBuilder.builder()
                ._startBlock()
                .line("long startTime = 0;")
                .line(connectionStatsName + " connectionStats = null;")
                .line(SqlStatsName + " sqlStats=null;")
                .line(CLS_DB_CONNECTION + " cImpl= $0.connection;")
                .line("int  cnid=cImpl.getSentryConnectionId();")
                .line("String _sql = " + getSqlGetterCode(ctMethod))
                .callStatic(connectionStatsName + " connectionStats", DdbCollector.class, "onConnectionStart", "cnid", "_sql")
                ._if("connectionStats!=null")
                .line("startTime=System.nanoTime()")
                ._endIf()
                .callStatic("sqlStats", DdbCollector.class, "onStart", "_sql", "\"st_executeUpdate\"")
                ._try()
                .line("return " + JavassistUtil.codeCallProxyActualMethod(ctMethod))
                ._catch(Throwable.class, "e")
                ._if("connectionStats!=null")
                .callStatic(DdbCollector.class, "onConnectionException", "connectionStats", "e", "_sql")
                ._endBlock()
                ._if("sqlStats!=null")
                .callStatic(DdbCollector.class, "onThrowable", "sqlStats", "e")
                ._endIf()
                .line("throw e;")
                ._endCatch()
                ._finally()
                ._try()
                .line("int readCount = this.extractReadCount();")
                ._if("connectionStats!=null")
                .line("long endTime=System.nanoTime();")
                .line("long timeUsed=endTime-startTime;")
                .callStatic(DdbCollector.class, "onConnectionEnd", "timeUsed", "connectionStats", "_sql", "this.getUpdateCount()", "readCount")
                ._if("sqlStats!=null")
                .callStatic(DdbCollector.class, "onFinally", "sqlStats", "timeUsed", "this.getUpdateCount()", "readCount")
                ._endIf()
                ._endIf()
                ._catch(Throwable.class, "t")
                .line(CollectorLogFactory.class.getCanonicalName() + ".getLogger(getClass()).severe(t.getMessage())")
                ._endCatch()
                ._endFinally()
                ._endBlock()
                .build();

        // Renames the original method and puts this body in its place; the body calls the original
        // through the proxy expression used in the try block.
        JavassistUtil.createProxyMethodV1WithBody(ctMethod, ctClass, body);
        this.getLogger().info("Interceptor added for " + methodName);
    }

    /**
     * Indices are 1-based to match the Javassist names $1..$n ($0 is this). subtypeOf also matches
     * implementations of the target type, the first matching parameter wins, and -1 means none
     * matched.
     */
    private int findParamIndex(CtClass[] paramTypes, CtClass target) throws NotFoundException {
        int i = 1;
        for (CtClass paramType : paramTypes) {
            if (paramType.subtypeOf(target)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private Logger getLogger() {
        return CollectorLogFactory.getLogger(this.getClass());
    }

    /**
     * Chooses which methods of the statement class get the timing wrapper.
     */
    abstract List<CtMethod> getEnhanceMethods(CtClass thisCls, ClassLoader loader) throws Exception;

    /**
     * The returned source text follows "String _sql = " at the start of every wrapped method.
     */
    abstract String getSqlGetterCode(CtMethod ctMethod) throws Exception;
}
