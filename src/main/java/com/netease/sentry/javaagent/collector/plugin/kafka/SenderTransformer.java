/*
 * Rewrites the Kafka producer's Sender class so that its response handler reports request latency
 * and its request builder reports per-topic, per-partition and per-destination byte counts to
 * KafkaCollector. transform first tries the produceRequest/handleProduceResponse layout. If either
 * step throws, it tries the sendProduceRequest layout, using the return type of
 * RequestHeader.apiKey to choose the generated source. Each enhancement renames the original
 * method to name$sentryProxy and adds a copy under the original name. The copy records stats and
 * then calls the renamed original, and the annotations move onto the copy. If neither path
 * completes, the untouched class bytes are returned.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.plugin.helper.LogHelper;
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

public class SenderTransformer implements NamedTransformer {

    private static Logger log = CollectorLogFactory.getLogger(SenderTransformer.class);
    /**
     * Slash-separated internal class name, the form the JVM passes to transformers; getNames
     * exposes it as this transformer's single target.
     */
    String clazz = "org/apache/kafka/clients/producer/internals/Sender";

    @Override
    public Set<String> getNames() {
        Set<String> s = new HashSet<>();
        s.add(clazz);
        return s;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        log.info("start enhance Sender======start");
        // The class is parsed from the supplied bytes into the default pool, so both enhancement
        // paths edit the same CtClass.
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        // bb stays null unless one full path reaches toBytecode, which is how transform decides
        // between new and original bytes.
        byte[] bb = null;

        try {
            enhanceSendMethod(cc);
            enhanceProduceRequest(cc);
            bb = cc.toBytecode();
        } catch (Throwable e) {
            log.log(Level.WARNING,
                    "enhance Sender occur error will try enhance for 1.0.0 version, " + e.getMessage());

            try {
                // Probed once and shared by both fallback enhancements so they generate matching
                // code.
                boolean isAbove1_0 = isKafkaAbove1_0(loader);

                enhanceSendMethodFor1_0(cc, isAbove1_0);
                enhanceProduceRequestFor1_0(cc, loader, isAbove1_0);
                bb = cc.toBytecode();
            } catch (Throwable e1) {
                log.log(Level.SEVERE, "Enhance kafka sender error", e1);
            }
        }

        // toBytecode freezes the CtClass; defrosting lets the pooled class be edited again if the
        // class is transformed later.
        if (cc.isFrozen()) {
            cc.defrost();
        }
        log.info("start enhance Sender======end");
        // Returning the input buffer when bb is null leaves the class as loaded.
        return bb == null ? classfileBuffer : bb;
    }

    /**
     * Fallback wrapper for handleProduceResponse. For produce requests (api key 0) only, it
     * reports $1.requestLatencyMs() to the destination's stat. The original is called whether
     * stats are enabled or not.
     */
    private void enhanceSendMethodFor1_0(CtClass cc, boolean isAbove1_0) throws Exception {
        CtMethod method = cc.getDeclaredMethod("handleProduceResponse");

        // The copy is taken before the rename, so it keeps the original name and signature while
        // the renamed original becomes the delegate.
        CtMethod newMethod = CtNewMethod.copy(method, cc, null);
        String newMethodName = method.getName() + "$sentryProxy";
        method.setName(newMethodName);
        String collectorName = KafkaCollector.class.getName();
        String stat = Destat.class.getName();
        String logHelper = LogHelper.class.getName();
        StringBuilder s = new StringBuilder();

        s.append("{");
        s.append("boolean enable=" + collectorName + ".enabled();");
        s.append("if(!enable){");
        s.append(newMethodName + "($$);");
        s.append("}else{");
        s.append("try{");
        // When isAbove1_0 is true, apiKey() yields an object whose id field holds the key;
        // otherwise apiKey() is a short compared directly.
        if (isAbove1_0) {
            s.append("if($1.requestHeader().apiKey().id == 0){");
        } else {
            s.append("if($1.requestHeader().apiKey() == 0){");
        }

        s.append(stat + " stat= " + collectorName + ".onStart($1.destination());");
        s.append("if(null != stat){");
        s.append("stat.onWriteFinally($1.requestLatencyMs());");
        s.append("}");
        s.append("}");
        s.append("}catch(Throwable e){");
        s.append(logHelper + ".errorIfDebugEnable(\"ignore_error\",e);");
        s.append("}");
        // The delegate call sits outside the try, so exceptions from the real handler still reach
        // Kafka, while stat errors are swallowed above.
        s.append(newMethodName + "($$);");
        s.append("}");
        s.append("}");

        // setBody compiles the source; $1 is the first parameter and $$ forwards all parameters to
        // the renamed original.
        newMethod.setBody(s.toString());
        JavassistUtil.copyMethodAnnotationdAttributes(method.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(method.getMethodInfo());
        cc.addMethod(newMethod);
    }

    /**
     * Wraps handleProduceResponse for the first layout. Latency is receivedTimeMs minus the
     * request's createdTimeMs; for example 1500 − 1420 gives 80 ms passed to onWriteFinally.
     */
    private void enhanceSendMethod(CtClass cc) throws Exception {
        String methodName = "handleProduceResponse";
        CtMethod method = cc.getDeclaredMethod(methodName);
        CtMethod newMethod = CtNewMethod.copy(method, cc, null);
        String newMethodName = method.getName() + "$sentryProxy";
        method.setName(newMethodName);
        String collectorName = KafkaCollector.class.getName();
        String stat = Destat.class.getName();
        String logHelper = LogHelper.class.getName();
        StringBuilder s = new StringBuilder();

        s.append("{");
        s.append("boolean enable=" + collectorName + ".enabled();");
        s.append("if(!enable){");
        s.append(newMethodName + "($$);");
        s.append("}else{");
        s.append("try{");
        s.append("if($1.request().request().header().apiKey() == 0){");
        s.append(
                stat + " stat= " + collectorName + ".onStart($1.request().request().destination());");
        s.append("if(null != stat){");
        s.append("long u = $1.receivedTimeMs()- $1.request().createdTimeMs();");
        s.append("stat.onWriteFinally(u);");
        s.append("}");
        s.append("}");
        s.append("}catch(Throwable e){");
        s.append(logHelper + ".errorIfDebugEnable(\"ignore_error\",e);");
        s.append("}");
        s.append(newMethodName + "($$);");
        s.append("}");
        s.append("}");

        try {
            newMethod.setBody(s.toString());
        } catch (Exception e) {
            // Restoring the name on compile failure lets the fallback path find
            // handleProduceResponse again by its original name.
            method.setName(methodName);
            throw e;
        }
        // Annotations are copied to the new method and then stripped from the renamed original, so
        // they appear on exactly one method.
        JavassistUtil.copyMethodAnnotationdAttributes(method.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(method.getMethodInfo());
        cc.addMethod(newMethod);
    }

    /**
     * Resolves RequestHeader through the application's loader. A short return type from apiKey
     * yields false; any other type yields true.
     */
    private boolean isKafkaAbove1_0(ClassLoader loader) throws Exception {
        CtClass ctClass = JavassistUtil.addToClassPathIfNotExist("org.apache.kafka.common.requests.RequestHeader",
                loader);
        CtMethod ctMethod = ctClass.getDeclaredMethod("apiKey");
        return ctMethod.getReturnType() != CtClass.shortType;
    }

    /**
     * Fallback wrapper for sendProduceRequest. $2 is turned into the destination key, and $5 is
     * the list of batches whose sizes are summed. Stat code runs inside a try, so the original's
     * return value always passes through.
     */
    private void enhanceProduceRequestFor1_0(CtClass cc, ClassLoader loader, boolean isAbove1_0) throws Exception {
        CtMethod method = cc.getDeclaredMethod("sendProduceRequest");
        CtMethod newMethod = CtNewMethod.copy(method, cc, null);
        String newMethodName = method.getName() + "$sentryProxy";

        method.setName(newMethodName);
        String collectorName = KafkaCollector.class.getName();
        String stat = Destat.class.getName();
        String pt = PartitionStat.class.getName();
        String topicStat = TopicStat.class.getName();
        String logHelper = LogHelper.class.getName();
        StringBuilder s = new StringBuilder();

        s.append("{");
        s.append("try{");
        s.append("boolean enable=" + collectorName + ".enabled();");
        s.append("if(enable){");
        // stat may be null; the loop still runs and feeds the partition and topic stats
        // independently.
        s.append(stat + " stat= " + collectorName + ".onStart(Integer.toString($2));");
        s.append("int len = $5.size();");
        s.append("long totalSize = 0;");
        s.append("for(int i=0;i<len;i++){");
        if (isAbove1_0) {
            // In this layout the batch size comes from estimatedSizeInBytes rather than
            // sizeInBytes.
            s.append("org.apache.kafka.clients.producer.internals.ProducerBatch batch=(org.apache.kafka.clients.producer.internals.ProducerBatch)$5.get(i);");
            s.append("long c = batch.estimatedSizeInBytes();");
        } else {
            boolean isAbove0_11 = false;

            // If RecordBatch cannot be resolved through the loader, the batch type is taken to be
            // ProducerBatch.
            try {
                JavassistUtil.addToClassPathIfNotExist("org.apache.kafka.clients.producer.internals.RecordBatch", loader);
            } catch (Exception e) {
                isAbove0_11 = true;
            }
            if (isAbove0_11) {
                s.append("org.apache.kafka.clients.producer.internals.ProducerBatch batch=(org.apache.kafka.clients.producer.internals.ProducerBatch)$5.get(i);");
            } else {
                s.append("org.apache.kafka.clients.producer.internals.RecordBatch batch=(org.apache.kafka.clients.producer.internals.RecordBatch)$5.get(i);");
            }
            s.append("long c = batch.sizeInBytes();");
        }
        // topicPartition is read as a field of the batch, not through a getter.
        s.append("org.apache.kafka.common.TopicPartition tp = batch.topicPartition;");
        s.append("totalSize +=c;");
        s.append(pt + " pt=" + collectorName + ".onPartition(tp.topic(),tp.partition());");
        s.append(topicStat + " ts=" + collectorName + ".onTopic(tp.topic());");
        s.append("if(null != pt){");
        s.append("pt.writeMessageSize(c);");
        s.append("}");
        s.append("if(null != ts){");
        s.append("ts.writeMessageSize(c);");
        s.append("}");
        s.append("}");
        s.append("if(null !=stat){");
        s.append("stat.onWriteMessage(totalSize);");
        s.append("}");
        s.append("}");
        s.append("}catch(Throwable e){");
        s.append(logHelper + ".errorIfDebugEnable(\"ignore_error\",e);");
        s.append("}");
        // The original result is returned whether or not stat collection threw.
        s.append("return " + newMethodName + "($$);");
        s.append("}");

        newMethod.setBody(s.toString());
        JavassistUtil.copyMethodAnnotationdAttributes(method.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(method.getMethodInfo());
        cc.addMethod(newMethod);
    }

    /**
     * First-layout wrapper for produceRequest, where batches are RecordBatch and size is
     * batch.records.sizeInBytes(). For example, batches of 300 and 700 bytes each go to their own
     * partition and topic stats, and 1000 goes to the destination stat.
     */
    private void enhanceProduceRequest(CtClass cc) throws Exception {
        String methodName = "produceRequest";
        CtMethod method = cc.getDeclaredMethod(methodName);
        CtMethod newMethod = CtNewMethod.copy(method, cc, null);
        String newMethodName = method.getName() + "$sentryProxy";

        method.setName(newMethodName);
        String collectorName = KafkaCollector.class.getName();
        String stat = Destat.class.getName();
        String pt = PartitionStat.class.getName();
        String topicStat = TopicStat.class.getName();
        String logHelper = LogHelper.class.getName();
        StringBuilder s = new StringBuilder();

        s.append("{");
        s.append("try{");
        s.append("boolean enable=" + collectorName + ".enabled();");
        s.append("if(enable){");
        s.append(stat + " stat= " + collectorName + ".onStart(Integer.toString($2));");
        s.append("int len = $5.size();");
        s.append("long totalSize = 0;");
        s.append("for(int i=0;i<len;i++){");
        s.append(
                "org.apache.kafka.clients.producer.internals.RecordBatch batch=(org.apache.kafka.clients.producer.internals.RecordBatch)$5.get(i);");
        s.append("long c = batch.records.sizeInBytes();");
        s.append("totalSize +=c;");
        s.append("org.apache.kafka.common.TopicPartition tp = batch.topicPartition;");
        s.append(pt + " pt=" + collectorName + ".onPartition(tp.topic(),tp.partition());");
        s.append(topicStat + " ts=" + collectorName + ".onTopic(tp.topic());");
        s.append("if(null != pt){");
        s.append("pt.writeMessageSize(c);");
        s.append("}");
        s.append("if(null != ts){");
        s.append("ts.writeMessageSize(c);");
        s.append("}");
        s.append("}");
        s.append("if(null !=stat){");
        s.append("stat.onWriteMessage(totalSize);");
        s.append("}");
        s.append("}");
        s.append("}catch(Throwable e){");
        s.append(logHelper + ".errorIfDebugEnable(\"ignore_error\",e);");
        s.append("}");
        s.append("return " + newMethodName + "($$);");
        s.append("}");

        try {
            newMethod.setBody(s.toString());
        } catch (Exception e) {
            // Restoring the name lets the fallback search for methods on an intact class after a
            // compile failure.
            method.setName(methodName);
            throw e;
        }
        JavassistUtil.copyMethodAnnotationdAttributes(method.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(method.getMethodInfo());
        cc.addMethod(newMethod);
    }

}
