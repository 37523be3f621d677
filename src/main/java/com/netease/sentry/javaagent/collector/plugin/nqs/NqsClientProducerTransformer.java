package com.netease.sentry.javaagent.collector.plugin.nqs;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.util.MethodUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Wraps the send method of the NQS producer client: each call counts one message of body.length
 * bytes on its queue, with its time and any exception (model "producer" of nqsBase).
 * Target (the NQS stand-in in stubs/ provides it): class com.netease.nqs.client.Producer,
 * public void send(String queueName, byte[] body).
 */
public class NqsClientProducerTransformer implements NamedTransformer {
    private static Logger LOG = CollectorLogFactory.getLogger(NqsClientProducerTransformer.class);

    private static final String METHOD_SIGNATURE = "(Ljava/lang/String;[B)V";

    private final String targetClass;
    private final String methodName;
    private final String startMethod;

    public NqsClientProducerTransformer() {
        this("com/netease/nqs/client/Producer", "send", "onProductStart");
    }

    /**
     * The class and its (String queueName, byte[] body) method to wrap, and the NqsCollector
     * method that starts the stats of a call.
     */
    protected NqsClientProducerTransformer(String targetClass, String methodName, String startMethod) {
        this.targetClass = targetClass;
        this.methodName = methodName;
        this.startMethod = startMethod;
    }

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add(targetClass);
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into " + getClass().getSimpleName() + ",loader=" + loader);
        CollectorsToRegister.register(NqsCollector.nqsCollector.getCollectorName());
        NqsCollector.setNqsClientVersion(Util.getJarVersionFromProtectionDomain(protectionDomain));
        ClassPool pool = ClassPool.getDefault();
        CtClass cc = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
        for (CtMethod method : cc.getDeclaredMethods()) {
            if (methodName.equals(method.getName()) && METHOD_SIGNATURE.equals(method.getSignature())) {
                addInterceptor(method, loader, cc);
            }
        }
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }

    private void addInterceptor(CtMethod method, ClassLoader loader, CtClass cc) throws Exception {
        String collectorClassName = NqsCollector.class.getName();
        String statsClassName = NqsStats.class.getName();
        StringBuilder body = new StringBuilder();
        body.append("{");
        body.append(statsClassName).append(" st=null;");
        body.append("long startTime=0L;");
        // Queue names key the rows, so a null queue is not recorded.
        body.append("if(").append(collectorClassName).append(".isEnabled() && $1!=null){");
        body.append("st=").append(collectorClassName).append(".").append(startMethod).append("($1);");
        body.append("st.onMessage($2==null?0:$2.length);");
        body.append("startTime=System.nanoTime();");
        body.append("}");
        body.append("try{");
        body.append(methodName).append("$sentryProxy($$);");
        body.append("}catch(Throwable t){");
        body.append("if(st!=null){st.onException(t);}");
        body.append("throw t;");
        body.append("}finally{");
        body.append("if(st!=null){st.onFinally(System.nanoTime()-startTime);}");
        body.append("}");
        body.append("}");
        MethodUtil.createProxyMethod(method, loader, cc, body.toString());
    }
}
