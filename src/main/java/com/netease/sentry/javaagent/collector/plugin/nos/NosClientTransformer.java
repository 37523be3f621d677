/*
 * Instruments the NOS client class named in getNames so that its upload and download calls feed
 * NosCollector. transform first registers the collector's name with CollectorsToRegister. It then
 * proxies putObject and uploadPart with a write wrapper that times the call and records failures.
 * getObject gets a read wrapper that binds per-thread stats but leaves the timing open. The read
 * interval is closed only when the returned content stream is closed, through the stream
 * instrumentation in this package. The write interval is closed in the wrapper's own finally
 * block.
 */
package com.netease.sentry.javaagent.collector.plugin.nos;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.util.MethodUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class NosClientTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(NosClientTransformer.class);

    @Override
	public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("com/netease/cloud/services/nos/NosClient");
        return set;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into NosClientTransformer transfomer,loader="+loader);
        // Registration happens on every transform of this class, before any bytecode work, so the
        // collector stays registered even if a method lookup below fails.
        CollectorsToRegister.register(NosCollector.instance.getCollectorName());
        ClassPool pool = ClassPool.getDefault();

        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);

        // Each descriptor pins one exact overload. getMethod throws NotFoundException if the
        // client lacks it, and that exception propagates out of transform.
        String methodSignature="(Lcom/netease/cloud/services/nos/model/PutObjectRequest;)Lcom/netease/cloud/services/nos/model/PutObjectResult;";
        CtMethod putObjectMethod=cc.getMethod("putObject", methodSignature);
        createProxyMethod4Write(putObjectMethod,loader,cc);
        
        String sigUploadPart="(Lcom/netease/cloud/services/nos/model/UploadPartRequest;)Lcom/netease/cloud/services/nos/model/UploadPartResult;";
        CtMethod uploadPartMethod=cc.getMethod("uploadPart", sigUploadPart);
        createProxyMethod4Write(uploadPartMethod,loader,cc);

        String sigGetObject="(Lcom/netease/cloud/services/nos/model/GetObjectRequest;)Lcom/netease/cloud/services/nos/model/NOSObject;";
        CtMethod getObjectMethod=cc.getMethod("getObject", sigGetObject);
        createProxyMethod4getObject(getObjectMethod,loader,cc);

        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
	}


    /**
     * Generates the write wrapper. $1 is the request argument, and $$ forwards all arguments to
     * the $sentryProxy-suffixed original.
     */
    private void  createProxyMethod4Write(CtMethod method,ClassLoader loader,CtClass cc ) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        String newMethodName = method.getName() + "$sentryProxy";
        String collectorClassName=NosCollector.class.getName();
        String statsClassName=NosStats.class.getName();
        StringBuilder body = new StringBuilder();
        body.append("{ ");
        body.append("long startTime=0;");
        body.append(statsClassName+" nosStats =null;");
        body.append("boolean isEnable="+collectorClassName+".isEnabled();");
        // A disabled collector or a null bucket name leaves nosStats null, which skips all
        // recording in the catch and finally blocks.
        body.append("boolean bucketNameNotNull=($1.getBucketName()!=null);");
        body.append("if(isEnable && bucketNameNotNull){");
        // startTime is set only when recording. The finally block reads it only when nosStats is
        // non-null, so the zero default is never subtracted.
        body.append("startTime=System.nanoTime();");
        body.append("nosStats="+collectorClassName+".onWriteStart("+"$1.getBucketName());");
        body.append("}");

        body.append("try{");
        body.append("com.netease.cloud.services.nos.model.PutObjectResult putResult = ").append(newMethodName).append("($$);");
        body.append("return putResult;");
        body.append("}");
        body.append("catch(Throwable t){if(nosStats!=null){");
        body.append(collectorClassName).append(".onWriteException(nosStats,t);");

        body.append("}");
        body.append("throw t;");
        body.append("}");

        // finally runs on both return and throw, so every started write is ended and the thread's
        // write stats are cleared. For example, a start at 1,000,000 ns and an end at 4,500,000 ns
        // report 3,500,000 ns.
        body.append("finally{if(nosStats!=null){");
        body.append("long endTime=System.nanoTime();");
        body.append("long timeUsed=endTime-startTime;");
        body.append(collectorClassName).append(".onWriteFinally(nosStats,timeUsed);");
        body.append("}");
        body.append("}");

        body.append("}");

        MethodUtil.createProxyMethod(method,loader,cc,body.toString());

        LOG.info("interceptor added to putObject method:"+method.toString());

    }

    /**
     * Generates the read wrapper for getObject. It has no finally: onReadStart binds stats and a
     * start time to the thread, and onReadFinally closes that interval when the content stream is
     * closed.
     */
    private void  createProxyMethod4getObject(CtMethod method,ClassLoader loader,CtClass cc ) throws CannotCompileException, NotFoundException, ClassNotFoundException {

        String newMethodName = method.getName() + "$sentryProxy";
        String collectorClassName=NosCollector.class.getName();
        String statsClassName=NosStats.class.getName();
        StringBuilder body = new StringBuilder();
        body.append("{ ");
        body.append(statsClassName+" nosStats =null;");
        body.append("boolean isEnable="+collectorClassName+".isEnabled();");
        body.append("boolean bucketNameNotNull=($1.getBucketName()!=null);");
        body.append("if(isEnable && bucketNameNotNull){");
        // Besides returning stats, onReadStart stores the current nanoTime on the thread as the
        // start point that onReadFinally later uses.
        body.append("nosStats="+collectorClassName+".onReadStart("+"$1.getBucketName());");
        body.append("}");

        body.append("try{");
        body.append("com.netease.cloud.services.nos.model.NOSObject getResult = ").append(newMethodName).append("($$);");
        body.append("return getResult;");
        body.append("}");
        // On failure the exception is recorded and rethrown; the read state bound to the thread is
        // not cleared here.
        body.append("catch(Throwable t){if(nosStats!=null){");
        body.append(collectorClassName).append(".onReadException(nosStats,t);");

        body.append("}");
        body.append("throw t;");
        body.append("}");
        body.append("}");

        MethodUtil.createProxyMethod(method,loader,cc,body.toString());

        LOG.info("interceptor added to putObject method:"+method.toString());

    }


}
