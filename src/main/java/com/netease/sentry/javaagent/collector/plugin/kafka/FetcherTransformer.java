/*
 * Rewrites the Kafka consumer Fetcher class as it loads so that each parsed record is counted by
 * topic and partition. For the 1.0 form, each record is also reported with the producer details
 * carried in its headers. transform first tries the rewrite for the older parseRecord signature
 * and, when that throws, falls back to the 1.0 form on the same class. Both rewrites rename the
 * original parseRecord to parseRecord$sentryProxy and add a copy under the original name whose new
 * body calls the renamed method and feeds KafkaCollector. kafkaTopologyEnhance supplies a body
 * fragment used only by the 1.0 form.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.plugin.helper.LogHelper;
import com.netease.sentry.javaagent.collector.util.ByteUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 增强kafka consumer的Fetcher.parseRecord，收集consumer的消息流量
 */
public class FetcherTransformer implements NamedTransformer {

    private static Logger log = CollectorLogFactory.getLogger(FetcherTransformer.class);
    /**
     * Internal, slash-separated name of the class to rewrite; getNames hands it out as the only
     * entry of a new set.
     */
    String clazz = "org/apache/kafka/clients/consumer/internals/Fetcher";

    @Override
    public Set<String> getNames() {
        Set<String> s = new HashSet<String>();
        s.add(clazz);
        return s;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        log.info("start enhance Fetcher======start");
        // The class is built from the incoming bytes rather than looked up in the pool, so the
        // rewrite starts from exactly the bytes being loaded.
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        // Any failure of the older-signature rewrite, such as a missing method or a body that does
        // not compile against this client, falls through to the 1.0 rewrite on the same CtClass; a
        // failure there propagates out of transform.
        try{
            this.enhanceParseRecord(cc);
        } catch (Throwable e){
            log.log(Level.WARNING, "enhance Fetcher occur error will try enhance for 1.0.0 version, " + e.getMessage());
            this.enhanceParseRecordFor1_0(cc);
        }
        byte[] bb = cc.toBytecode();
        // toBytecode freezes the CtClass, and defrost unfreezes it so it may be modified again.
        cc.defrost();
        log.info("start enhance Fetcher======end");
        return bb;
    }
    /**
     * 串接1.0.0后版本
     */
    private void enhanceParseRecordFor1_0(CtClass cc)
            throws Exception {
        // The copy keeps the name parseRecord and receives the new body, while the original is
        // renamed so that body can still call it; $$ passes all original arguments through
        // unchanged.
        CtMethod method = cc.getDeclaredMethod("parseRecord");
        CtMethod newMethod = CtNewMethod.copy(method, cc, null);

        String newMethodName = method.getName() + "$sentryProxy";
        method.setName(newMethodName);

        String collectorName = KafkaCollector.class.getName();
        String topicStat = TopicStat.class.getName();
        String ptStat = PartitionStat.class.getName();
        String logHelper = LogHelper.class.getName();

        StringBuilder s = new StringBuilder();
        s.append("{");
        // When the collector is switched off the method only delegates, so each record costs one
        // check.
        s.append("boolean enable=" + collectorName + ".enabled();");
        s.append("if(!enable){");
        s.append("return " + newMethodName + "($$);");
        s.append("}else{");
        // The record is declared outside the try so the finally block can read it; if the original
        // throws, cc stays null, nothing is counted and the exception still propagates.
        s.append("org.apache.kafka.clients.consumer.ConsumerRecord cc = null;");
        s.append("try{");
        s.append("cc = " + newMethodName + "($$);");
        s.append("return cc;");
        s.append("}finally{");
        // All measuring sits in a nested try whose catch logs and discards any error, so a
        // statistics failure never replaces the returned record or the original exception.
        s.append("try{");
        s.append("if(null != cc){");
        s.append(topicStat + " topicStat=" + collectorName + ".onTopic(cc.topic());");
        s.append(ptStat + " ptStat=" + collectorName + ".onPartition(cc.topic(),cc.partition());");
        s.append("long sumsize=0;");
        // Key and value sizes are added only when positive, so a record with a 10-byte key and a
        // negative value size counts as 10 bytes.
        s.append("if(cc.serializedKeySize() > 0){sumsize = sumsize+cc.serializedKeySize();}");
        s.append("if(cc.serializedValueSize() > 0){sumsize = sumsize+cc.serializedValueSize();}");
        s.append("if(null != topicStat){topicStat.readMessageSize(sumsize);}");
        s.append("if(null != ptStat){ptStat.readMessageSize(sumsize);}");
        s.append("String topic = cc.topic();");
        // The header fragment reads the locals cc, topic and sumsize, so it must be appended after
        // they are declared and inside the null check.
        s.append(kafkaTopologyEnhance());
        s.append("}");
        s.append("}catch(Throwable e){");
        s.append(logHelper + ".errorIfDebugEnable(\"ignore_error\",e);");
        s.append("}");
        s.append("}");
        s.append("}");
        s.append("}");
        newMethod.setBody(s.toString());
        // Annotations are copied to the new method so they stay on the method with the original
        // name, then removed from the renamed original.
        JavassistUtil.copyMethodAnnotationdAttributes(method.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(method.getMethodInfo());
        cc.addMethod(newMethod);
    }

    /**
     * 串接，从record的key和value中获取payload的大小
     */
    private void enhanceParseRecord(CtClass cc) throws Exception {
        String methodName = "parseRecord";
        CtMethod method = cc.getDeclaredMethod(methodName);
        // Same rename-and-copy scheme as the 1.0 rewrite, but this body reads $1 for topic and
        // partition and $2.record() for the key and value buffers.
        CtMethod newMethod = CtNewMethod.copy(method, cc, null);
        String newMethodName = method.getName() + "$sentryProxy";
        method.setName(newMethodName);

        String collectorName = KafkaCollector.class.getName();
        String topicStat = TopicStat.class.getName();
        String ptStat = PartitionStat.class.getName();
        String logHelper = LogHelper.class.getName();
        StringBuilder s = new StringBuilder();
        s.append("{");

        s.append("boolean enable=" + collectorName + ".enabled();");
        s.append("if(!enable){");
        /**
         * 原始方法调用
         */
        s.append("return " + newMethodName + "($$);");

        s.append("}else{");

        /*----------------- try{ --------------------*/

        s.append("try{");
        // Sizes come from each buffer's limit, with a null buffer counting as zero; a 16-byte key
        // and a 1024-byte value record 1040 bytes for both topic and partition.
        s.append("int ks=0;");
        s.append("int vs=0;");
        s.append("java.nio.ByteBuffer kb = $2.record().key();");
        s.append("if(null != kb){");
        s.append("ks = kb.limit();");
        s.append("}");
        s.append("java.nio.ByteBuffer vb = $2.record().value();");
        s.append("if(null != vb){");
        s.append("vs = vb.limit();");
        s.append("}");

        // Measuring runs before the original call, so a record is counted even when parsing it
        // afterwards throws.
        s.append(topicStat + " topicStat=" + collectorName + ".onTopic($1.topic());");
        s.append(ptStat + " ptStat=" + collectorName + ".onPartition($1.topic(),$1.partition());");
        s.append("if(null != topicStat){");
        s.append("topicStat.readMessageSize(ks+vs);");
        s.append("}");
        s.append("if(null != ptStat){");
        s.append("ptStat.readMessageSize(ks+vs);");
        s.append("}");

        /*----------------一个完整的try catch----------------*/
        s.append("}catch(Throwable e){");
        s.append(logHelper + ".errorIfDebugEnable(\"ignore_error\",e);");
        s.append("}");

        s.append("return " + newMethodName + "($$);");

        /*------------------ end else{----------------------*/
        s.append("}");

        s.append("}");
        // If the body fails to compile, the original is renamed back to parseRecord before
        // rethrowing, which lets the fallback in transform find the method again by that name.
        try {
            newMethod.setBody(s.toString());
        } catch (Exception e) {
            method.setName(methodName);
            throw e;
        }

        JavassistUtil.copyMethodAnnotationdAttributes(method.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(method.getMethodInfo());
        cc.addMethod(newMethod);
    }

    /**
     * Builds a code fragment, not a method, that reads producer details from the record headers
     * and reports them to KafkaCollector; it depends on cc, topic and sumsize from the surrounding
     * generated body.
     */
    private String kafkaTopologyEnhance() {
        final String byteUtil = ByteUtil.class.getName();
        final String collectorName = KafkaCollector.class.getName();
        StringBuilder sb = new StringBuilder();
        final String APP = "_sA";
        final String INSTANCE = "_sI";
        final String CLUSTER = "_sC";
        final String CLUSTER_ID = "_sCI";
        final String SN = "_sS";
        final String MONITOR_ID = "_sM";
        final String TIME = "_sT";
        final String NEED_OPPO_AGG = "_nA";
        sb.append("org.apache.kafka.common.header.Headers headers = cc.headers();");
        // Records with no headers skip the whole block, so consumeRecord is never called for them.
        sb.append("if(headers != null && headers.toArray().length > 0){");
        // lastHeader picks the most recently added header for each key, so a repeated key reports
        // its final value.
        sb.append("org.apache.kafka.common.header.Header ").append("appH = headers.lastHeader(\"").append(APP).append("\");");
        sb.append("org.apache.kafka.common.header.Header ").append("instanceH = headers.lastHeader(\"").append(INSTANCE).append("\");");
        sb.append("org.apache.kafka.common.header.Header ").append("clusterH = headers.lastHeader(\"").append(CLUSTER).append("\");");
        sb.append("org.apache.kafka.common.header.Header ").append("clusterIdH = headers.lastHeader(\"").append(CLUSTER_ID).append("\");");
        sb.append("org.apache.kafka.common.header.Header ").append("snH = headers.lastHeader(\"").append(SN).append("\");");
        sb.append("org.apache.kafka.common.header.Header ").append("monitorIdH = headers.lastHeader(\"").append(MONITOR_ID).append("\");");
        sb.append("org.apache.kafka.common.header.Header ").append("timeH = headers.lastHeader(\"").append(TIME).append("\");");
        sb.append("org.apache.kafka.common.header.Header ").append("needOppoAgg = headers.lastHeader(\"").append(NEED_OPPO_AGG).append("\");");
        // A missing header becomes null for strings or 0 for numbers; KafkaCollector drops a
        // record when a value it needs is null or 0.
        sb.append("String srcApp = appH == null ? null : ").append(byteUtil).append(".getString(appH.value());");
        sb.append("String srcInstance = instanceH == null ? null : ").append(byteUtil).append(".getString(instanceH.value());");
        sb.append("String srcCluster = clusterH == null ? null : ").append(byteUtil).append(".getString(clusterH.value());");
        sb.append("int srcClusterId = clusterIdH == null ? 0 : ").append(byteUtil).append(".getInt(clusterIdH.value());");
        sb.append("int srcSn = snH == null ? 0 : ").append(byteUtil).append(".getInt(snH.value());");
        sb.append("int srcMonitorId = monitorIdH == null ? 0 : ").append(byteUtil).append(".getInt(monitorIdH.value());");
        sb.append("long srcTime = timeH == null ? 0 : ").append(byteUtil).append(".getLong(timeH.value());");

        // The cluster header is passed as the producer of the consumed record; produceRecord is
        // called only when the NEED_OPPO_AGG header exists, whatever its value.
        sb.append(collectorName).append(".consumeRecord(topic, srcCluster, sumsize, srcTime);");
        sb.append("if(needOppoAgg != null){");
        sb.append(collectorName).append(".produceRecord(topic, srcApp, srcInstance, srcClusterId, srcSn, srcMonitorId, sumsize, srcTime);");
        sb.append("}");

        sb.append("}");
        return sb.toString();
    }

}
