/*
 * Instruments getObjectContent on the class named in getNames, so that fetching an object's
 * content stream is tied to per-bucket read statistics. The generated body gets stats from
 * NosCollector.onStreamStart using the object's own bucketName field, then calls the original
 * method. On any Throwable it records a read exception before rethrowing. No time is measured
 * here; the interval bound to the thread is closed later by the instrumented stream's close.
 */
package com.netease.sentry.javaagent.collector.plugin.nos;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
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

public class NOSObjectTransformer implements NamedTransformer {
	private static Logger LOG=CollectorLogFactory.getLogger(NOSObjectTransformer.class);

	@Override
	public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("com/netease/cloud/services/nos/model/NOSObject");
        return set;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        ClassPool pool = ClassPool.getDefault();

        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);

        // Descriptor for a method with no arguments that returns the stream type, which selects
        // this getObjectContent.
        String sigGetObject="()Lcom/netease/cloud/services/nos/model/NOSObjectInputStream;";
        CtMethod getObjectContentMethod=cc.getMethod("getObjectContent", sigGetObject);
        createProxyMethod4getObject(getObjectContentMethod,loader,cc);
        

        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
	}

    /**
     * Builds the replacement source. $$ passes all original arguments through to the
     * $sentryProxy-suffixed original.
     */
    private void  createProxyMethod4getObject(CtMethod method,ClassLoader loader,CtClass cc ) throws CannotCompileException, NotFoundException, ClassNotFoundException {

        String newMethodName = method.getName() + "$sentryProxy";
        String collectorClassName=NosCollector.class.getName();
        String statsClassName=NosStats.class.getName();
        StringBuilder body = new StringBuilder();
        body.append("{ ");
        body.append(statsClassName+" nosStats =null;");
        body.append("boolean isEnable="+collectorClassName+".isEnabled();");
        // When the collector is disabled or bucketName is null, nosStats stays null and the call
        // runs with nothing recorded.
        body.append("boolean bucketNameNotNull=(this.bucketName!=null);");
        body.append("if(isEnable && bucketNameNotNull){");
        // If the thread already holds stats from an earlier getObject, onStreamStart returns
        // those, so both calls share one start time.
        body.append("nosStats="+collectorClassName+".onStreamStart("+"this.bucketName);");
        body.append("}");

        body.append("try{");
        body.append("com.netease.cloud.services.nos.model.NOSObjectInputStream getResult = ").append(newMethodName).append("($$);");
        body.append("return getResult;");
        body.append("}");
        body.append("catch(Throwable t){if(nosStats!=null){");
        body.append(collectorClassName).append(".onReadException(nosStats,t);");

        body.append("}");
        // The Throwable is rethrown unchanged after it is recorded, so callers see the same
        // exception they would without the agent.
        body.append("throw t;");
        body.append("}");
        body.append("}");

        MethodUtil.createProxyMethod(method,loader,cc,body.toString());

        LOG.info("interceptor added to getObjectContent method:"+method.toString());

    }

}
