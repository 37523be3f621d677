/*
 * Rewrites KafkaProducer as it loads so that send(ProducerRecord, Callback) first adds identifying
 * headers to the record. When the producer toggle is off, or ProducerRecord has no headers method,
 * the class bytes come back unchanged. The injected block is built as source text and compiled by
 * Javassist. The app, instance and cluster names are fixed as literals at transform time, while
 * the cluster, host and monitor ids and the send time are read on every call.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.harvest.ConfigData;
import com.netease.sentry.javaagent.collector.util.ByteUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.SystemUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KafkaProducerTransformer implements NamedTransformer {

    private static final Logger LOGGER = CollectorLogFactory.getLogger(KafkaProducerTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> sets = new HashSet<String>();
        sets.add("org/apache/kafka/clients/producer/KafkaProducer");
        return sets;
    }


    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws Exception {
        // Checked once at transform time; a class loaded while the flag is off stays unenhanced.
        if (!ConfigManager.isKafkaProducerEnable()) {
            return classfileBuffer;
        }
        LOGGER.info("start to enhance KafkaProducer !!!");
        final ClassPool pool = ClassPool.getDefault();
        final InputStream ins = new ByteArrayInputStream(classfileBuffer);
        final CtClass cc = pool.makeClass(ins);

        CtClass[] params = new CtClass[2];
        // Both parameter types are resolved with the loader that is loading KafkaProducer, so the
        // send overload can be found by its exact signature.
        params[0] = JavassistUtil.addToClassPathIfNotExist("org.apache.kafka.clients.producer.ProducerRecord", loader);
        params[1] = JavassistUtil.addToClassPathIfNotExist("org.apache.kafka.clients.producer.Callback", loader);
        try {
            // Used only as a probe: a ProducerRecord without headers() cannot carry the injected
            // headers, so the enhancement is abandoned.
            params[0].getDeclaredMethod("headers");
        } catch (NotFoundException e) {
            LOGGER.log(Level.WARNING, "enhance KafkaProducer occur error, maybe version < 0.11 ," + e.getMessage());
            return classfileBuffer;
        }

        // If this send overload is missing, NotFoundException propagates out of transform.
        final CtMethod method = cc.getDeclaredMethod("send", params);
        String configData = ConfigData.class.getName();
        String byteUtil = ByteUtil.class.getName();
        String configManager = ConfigManager.class.getName();
        StringBuilder addHeaders = new StringBuilder();
        addHeaders.append("{");


        addHeaders.append("try{");
        addHeaders.append("int clusterId = ").append(configData).append(".getClusterId();");
        addHeaders.append("int hostId = ").append(configData).append(".getHostId();");
        addHeaders.append("int monitorItemId = ").append(configData).append(".getMonitorId(\"")
                .append(KafkaCollector.kafkaCollector.getCollectorName()).append("\");");
        addHeaders.append("long srcTime = System.currentTimeMillis();");
        // If any of the three ids is zero, no headers are added for that send.
        addHeaders.append("if(clusterId != 0 && monitorItemId != 0 && hostId != 0) {");

        // $1 is the record passed to send; string values are encoded with getBytes(), which uses
        // the platform default charset.
        addHeaders.append("$1.headers().add(\"").append("_sA").append("\",\"").append(ConfigManager.getAppName()).append("\".getBytes());");
        addHeaders.append("$1.headers().add(\"").append("_sI").append("\",\"").append(ConfigManager.getInstanceName()).append("\".getBytes());");
        addHeaders.append("$1.headers().add(\"").append("_sC").append("\",\"").append(SystemUtil.getClusterName()).append("\".getBytes());");

        // Numeric values go through ByteUtil.getBytes, so their byte layout is whatever that
        // helper produces.
        addHeaders.append("$1.headers().add(\"").append("_sCI").append("\",").append(byteUtil).append(".getBytes(clusterId));");
        addHeaders.append("$1.headers().add(\"").append("_sS").append("\",").append(byteUtil).append(".getBytes(hostId));");
        addHeaders.append("$1.headers().add(\"").append("_sM").append("\",").append(byteUtil).append(".getBytes(monitorItemId));");
        addHeaders.append("$1.headers().add(\"").append("_sT").append("\",").append(byteUtil).append(".getBytes(srcTime));");

        // Rechecked on every send, so turning the flag off after enhancement suppresses only this
        // last header.
        addHeaders.append("if(").append(configManager).append(".isKafkaProducerEnable()){");

        addHeaders.append("$1.headers().add(\"").append("_nA").append("\",")
                .append(byteUtil).append(".getBytes(").append(1).append("));");

        addHeaders.append("}");

        addHeaders.append("}");
        // Any failure while adding headers is swallowed, so the original send still runs.
        addHeaders.append("}catch(Throwable e){}");
        addHeaders.append("}");

        method.insertBefore(addHeaders.toString());
        LOGGER.info("enhance KafkaProducer success !!!");
        return JavassistUtil.defrostAndToBytes(cc);
    }

}
