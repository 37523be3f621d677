/*
 * Patches the DDB DBConnection class when it loads. It registers the DDB collector, records the
 * driver jar version, and adds a sentry_connection_id field (default -1) with a getter. It hooks
 * one constructor that takes a single array, to derive a database name from its DDBURL entries and
 * register an id. It also hooks close to report the connection's destruction. The statement
 * wrappers later read that id through getSentryConnectionId.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.ddb;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.util.CodeBuilder;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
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

public class DdbConnectionTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(DdbConnectionTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<>();
        set.add("com/netease/backend/db/DBConnection");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws Exception {
        LOG.info("into DbiConnectionTransformer,loader=" + loader);
        // The collector is registered only once the DDB driver's connection class is actually
        // loaded.
        CollectorsToRegister.register(DdbCollector.instance.getCollectorName());

        String driverVersion = Util.getJarVersionFromProtectionDomain(protectionDomain);
        DdbCollector.setDriverVersion(driverVersion);

        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        // Loads DDBURL through the application's loader before the constructor hook that names
        // this class is compiled.
        JavassistUtil.loadClass("com.netease.backend.db.common.management.DDBURL", loader);
        CtClass cc = pool.makeClass(ins);

        CtField enameField = CtField.make("private int sentry_connection_id=-1;", cc);
        cc.addField(enameField);
        LOG.info("added  field sentry_connection_id sucessfully!");

        CtMethod m = CtMethod.make("public int getSentryConnectionId() { return this.sentry_connection_id; }", cc);
        cc.addMethod(m);
        LOG.info("added  method getSentryConnectionId() sucessfully!");

        // At most one constructor is hooked: the first whose only parameter is an array.
        CtConstructor[] constructors = cc.getConstructors();
        for (CtConstructor c : constructors) {
            if (c.getParameterTypes() != null &&
                    c.getParameterTypes().length == 1 &&
                    c.getParameterTypes()[0].isArray()) {
                modifyConstructor(c);
                LOG.log(Level.INFO, "interceptor added for constructor:" + c);
                break;
            }
        }
        CtMethod method = cc.getDeclaredMethod("close");
        if (method != null) {
            modifyCloseMethodIfOpen(method, cc);
        } else {
            LOG.log(Level.SEVERE, "close method not exists:" + className);
        }
        return JavassistUtil.defrostAndToBytes(cc, true);
    }

    /**
     * Runs only when $1 is non-null, collecting a host and port pair from each DDBURL element and
     * skipping other elements. For two URLs on port 3306 the list holds two pairs, each with the
     * port as the string "3306". DdbHelper.dbName turns the list into a name, registerResource
     * maps that name to the int id stored in the field, and onConnectionCreated reports it.
     * insertAfter with false runs the hook only on a normal return, so a constructor that throws
     * registers nothing.
     */
    private void modifyConstructor(CtConstructor constructor) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        String code = CodeBuilder.builder()
                ._if("$1 != null")
                .line("java.util.ArrayList sUrls = new java.util.ArrayList($1.length)")
                ._for("int i = 0; i < $1.length; i ++")
                .line("Object obj = $1[i];")
                ._if("obj instanceof com.netease.backend.db.common.management.DDBURL")
                .line("com.netease.backend.db.common.management.DDBURL ddbUrl = (com.netease.backend.db.common.management.DDBURL)obj;")
                .line("sUrls.add(new com.netease.sentry.javaagent.collector.datamodel.KvPair(ddbUrl.getHost(), String.valueOf(ddbUrl.getPort())));")
                ._endIf()
                ._endBlock()
                .callStatic("String dbName", DdbHelper.class, "dbName", "sUrls")
                .line("this.sentry_connection_id=" + DdbHelper.class.getCanonicalName() + ".CONNECTION_TARGET_MAP.registerResource(dbName);")
                .callStatic(DdbCollector.class, "onConnectionCreated", "this.sentry_connection_id")
                ._endIf()
                .build();
        constructor.insertAfter(code, false);
        LOG.info("added  ConnectionImpl.ConnectionImpl constructor interceptor successfully");
    }

    /**
     * Fallback hook that reports destruction on every close call, including repeated calls on a
     * connection that is already closed.
     */
    private void modifyCloseMethod(CtMethod method, CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException {

        StringBuilder sb = new StringBuilder();
        sb.append("{ " + DdbCollector.class.getName() + ".onConnectionDestoyed(this.sentry_connection_id); }");
        method.insertBefore(sb.toString());
        LOG.info("added  DDBConnection close method interceptor successfully");
    }

    /**
     * When isClosed exists, the hook runs before close's own body, while isClosed still shows the
     * earlier state, so destruction is reported only for the first close of an open connection. If
     * the lookup throws, the unconditional hook is used instead.
     */
    private void modifyCloseMethodIfOpen(CtMethod method, CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        try {
            clazz.getDeclaredMethod("isClosed");
        } catch (Exception e) {
            LOG.info("warn:can not found isClose() method in ConnectionImpl.");
            modifyCloseMethod(method, clazz);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("if(!isClosed()){");
        sb.append(DdbCollector.class.getName()).append(".onConnectionDestoyed(this.sentry_connection_id);}");
        sb.append("}");
        method.insertBefore(sb.toString());
        LOG.info("added  DDBConnection close method interceptor successfully");
    }
}
