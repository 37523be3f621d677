/*
 * Instruments the driver's PhysicalConnection class when it loads. It registers the collector,
 * records the driver jar's version, and adds an int sentry_connection_id field (initially -1) with
 * a public getter. It also appends code to every constructor that sets the field from
 * OracleHelper.getConnectionId(this.url). Code generated by OracleAbstractBaseTransformer later
 * reads this id through the getter to find the per-connection stats.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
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
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OracleConnectionTransformer implements NamedTransformer {
    private static Logger LOG = CollectorLogFactory.getLogger(OracleConnectionTransformer.class);
    /**
     * Holds the slash-separated internal class name that this transformer handles, returned by
     * getNames.
     */
    Set<String> set = new HashSet<String>();

    public OracleConnectionTransformer() {
        set.add("oracle/jdbc/driver/PhysicalConnection");
    }


    @Override
    public Set<String> getNames() {
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws
            Exception {
        LOG.info("into OracleConnectionTransformer,loader=" + loader);
        // Registration and the driver version are set on every transform of this class;
        // setDriverVersion ignores a null version.
        CollectorsToRegister.register(OracleCollector.collector.getCollectorName());
        OracleCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(protectionDomain));

        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        // Adds the field with no existence check, so the incoming class bytes must not already
        // declare it, otherwise addField throws.
        CtField enameField = CtField.make("private int sentry_connection_id=-1;", cc);
        cc.addField(enameField);
        CtMethod m = CtMethod.make("public int getSentryConnectionId() { return this.sentry_connection_id; }", cc);
        cc.addMethod(m);
        CtConstructor[] constructors = cc.getConstructors();
        for (CtConstructor c : constructors) {
            modifyConstructor(c,cc);
            LOG.log(Level.INFO, "interceptor added for constructor:" + c);
        }
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }

    private void modifyConstructor(CtConstructor constructor,CtClass clazz) throws
            CannotCompileException,
            NotFoundException, ClassNotFoundException {
        String helperClassName = OracleHelper.class.getName();
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // insertAfter with false runs the assignment only when the constructor returns normally,
        // after its own body, so it reads url as the body left it; a constructor that throws
        // leaves the id at -1.
        sb.append("this.sentry_connection_id=" + helperClassName + ".getConnectionId(this.url);");
        sb.append("}");
        constructor.insertAfter(sb.toString(),false);
        LOG.info("added  oracle physicalConnection constructor interceptor successfully");
    }

}
