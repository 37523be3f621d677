/*
 * Adds a public getSentryResultSetSize method to the pre-6 driver's com.mysql.jdbc.ResultSetImpl
 * as the class loads. The method returns rowData.size(). It returns 0 when rowData is null or when
 * size() throws any Exception.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

@Deprecated
public class ResultSetTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(ResultSetTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> set=new HashSet<String>();
        set.add("com/mysql/jdbc/ResultSetImpl");
        return set;
    }



    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into ResultSetTransformer ,loader=" + loader);
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        addGetResultSizeMethod(cc);
        // The bytecode is taken first and the class is then defrosted, because toBytecode freezes
        // the pool's CtClass and defrost allows it to be modified again if this class is
        // transformed later.
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;

    }

    private void addGetResultSizeMethod(CtClass cc) throws CannotCompileException {
        CtMethod m=CtMethod.make("public int getSentryResultSetSize() {  if(this.rowData==null){return 0;} try{return this.rowData.size();}catch(Exception e){return 0;} }",cc);
        cc.addMethod(m);
        LOG.info("getSentryResultSetSize method added!");
    }
}
