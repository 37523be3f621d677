/*
 * Adds a getReadCount method to the DDB DirectResultSet class, either when that class loads or
 * earlier, on demand, from the statement transformer through the public static
 * makeGetReadCountMethod. The generated method reads the class's rs field: it returns 0 when rs is
 * null, the update count cast to int when rs is a MySQL driver ResultSetImpl, and -1 otherwise.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.ddb;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.CodeBuilder;
import com.netease.sentry.javaagent.collector.util.CollectionUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.Set;

public class DdbDirectResultSetTransformer implements NamedTransformer {

    @Override
    public Set<String> getNames() {
        return CollectionUtil.asSet("com/netease/backend/db/DirectResultSet");
    }

    @Override
    public byte[] transform(ClassLoader loader, String className,
                                   Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                                   byte[] classfileBuffer) throws Exception {
        ClassPool pool = ClassPool.getDefault();
        CtClass ctClass = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
        makeGetReadCountMethod(ctClass, loader);
        return JavassistUtil.defrostAndToBytes(ctClass, true);
    }

    /**
     * The method is added only when getReadCount is missing, so calls from both transformers add
     * it once. getDeclaredField throws when there is no rs field, which aborts before any source
     * naming this.rs is compiled. The MySQL package is chosen by whichever driver the loader can
     * see; when neither is visible, UnsupportedOperationException propagates out of the caller's
     * transform.
     */
    public static void makeGetReadCountMethod(CtClass directResultSetCls, ClassLoader classLoader) throws Exception {
        try {
            directResultSetCls.getDeclaredMethod("getReadCount", new CtClass[0]);
        } catch (NotFoundException e) {

            directResultSetCls.getDeclaredField("rs");
            String mysqlPkg = getMysqlPkg(classLoader);
            if (mysqlPkg == null) {
                throw new UnsupportedOperationException("no supported mysql class found");
            }
            String clsMysqlRs = mysqlPkg + "ResultSetImpl";
            String code = "public int getReadCount(){";
            code += CodeBuilder.builder()
                    ._if("this.rs == null")
                    .line("return 0;")
                    ._elseIf("this.rs instanceof " + clsMysqlRs)
                    .cast(clsMysqlRs, "mrs", "this.rs")
                    .line("return (int)mrs.getUpdateCount();")
                    ._endIf()
                    .line("return -1;")
                    .build();
            code += "}";
            directResultSetCls.addMethod(CtMethod.make(code, directResultSetCls));
        }
    }

    /**
     * Probes the legacy package first, then com.mysql.cj.jdbc.result. Returns null when neither
     * class is visible to loader.
     */
    private static String getMysqlPkg(ClassLoader loader) {
        try {
            loader.loadClass("com.mysql.jdbc.ResultSetImpl");
            return "com.mysql.jdbc.";

        } catch (ClassNotFoundException e) {
            try {
                loader.loadClass("com.mysql.cj.jdbc.result.ResultSetImpl");
                return "com.mysql.cj.jdbc.result.";
            } catch (ClassNotFoundException e1) {
                return null;
            }
        }
    }
}
