/*
 * Instruments Kafka's Node class as it loads, so that each constructor records its id string and
 * host in KafkaHelper. Loading Node also registers the Kafka collector and stores the client
 * version read from the jar behind the protection domain. These side effects happen before the
 * bytecode is parsed, so they occur even if the rewrite later fails.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeTransformer implements NamedTransformer {
    private final static String node_clazz = "org/apache/kafka/common/Node";

    private static Logger log = CollectorLogFactory.getLogger(NodeTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> s = new HashSet<String>();
        s.add(node_clazz);
        return s;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws Exception {
        log.info("start enhance kafka Node======start");
        CollectorsToRegister.register(KafkaCollector.kafkaCollector.getCollectorName());
        String v = Util.getJarVersionFromProtectionDomain(protectionDomain);
        KafkaCollector.setKafkaClientVersion(v);
        final ClassPool pool = ClassPool.getDefault();
        final InputStream ins = new ByteArrayInputStream(classfileBuffer);
        final CtClass cc = pool.makeClass(ins);
        enhanceConstructor(cc);

        // The bytes are taken before defrost; defrost lets the same CtClass in the default pool be
        // modified again later.
        byte[] bb = cc.toBytecode();
        cc.defrost();
        log.info("start enhance kafka Node======end");
        return bb;
    }

    private void enhanceConstructor(CtClass cc) {
        CtConstructor[] cts = cc.getDeclaredConstructors();
        // Each declared constructor gets the same code, so any construction path fills the map.
        for (CtConstructor c : cts) {
            intsertAfterCode(c);
        }
    }

    private void intsertAfterCode(CtConstructor c) {
        String h = KafkaHelper.class.getName();
        StringBuilder s = new StringBuilder();
        s.append("{");
        // Reads Node's own idString and host fields; code added with insertAfter runs at the end
        // of the constructor when it returns normally.
        s.append(h + ".addIdHost(this.idString,this.host);");
        s.append("}");
        try {
            c.insertAfter(s.toString());
        } catch (CannotCompileException e) {
            // A constructor that fails to compile is left unchanged, and the remaining
            // constructors are still processed.
            log.log(Level.WARNING, "can not enhance code to constructor to Node", e);
        }
    }
}
