/*
 * Rewrites the Dubbo ConsumerContextFilter class as it loads, so that each consumer call through
 * its invoke method is counted and timed per method and per target cluster. transform registers
 * the consumer collector, records the Dubbo jar version, parses the class bytes with Javassist and
 * passes invoke to MethodUtil with a generated source body. That body calls the original logic
 * through invoke$sentryProxy and sends start, error and finally events to the stats objects from
 * ConsumerCollector.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.consumer;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.dubbo.Const;
import com.netease.sentry.javaagent.collector.plugin.dubbo.DubboTransformerUtil;
import com.netease.sentry.javaagent.collector.plugin.helper.LogHelper;
import com.netease.sentry.javaagent.collector.util.Constants;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.MethodUtil;
import com.netease.sentry.javaagent.collector.util.SystemUtil;
import com.netease.sentry.javaagent.collector.util.Util;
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

public class ConsumerContextFilterTransformer implements NamedTransformer {

    private static final Logger LOGGER = CollectorLogFactory.getLogger(ConsumerContextFilterTransformer.class);

    @Override
    public Set<String> getNames() {
        // Both the com.alibaba and the org.apache packages are matched, in slash-separated
        // internal form.
        Set<String> set = new HashSet<>();
        set.add("com/alibaba/dubbo/rpc/filter/ConsumerContextFilter");
        set.add("org/apache/dubbo/rpc/filter/ConsumerContextFilter");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {

        LOGGER.info("into Dubbo ConsumerContextFilterTransformer.....");
        // Registration and the version are set before any bytecode work, so they stay in effect
        // even if the rewrite throws afterwards.
        CollectorsToRegister.register(ConsumerCollector.instance.getCollectorName());
        String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
        ConsumerCollector.setDubboVersion(version);
        ClassPool pool = ClassPool.getDefault();
        InputStream in = new ByteArrayInputStream(classfileBuffer);
        // The class is built from the supplied bytes, so the bytes being loaded are the ones
        // rewritten.
        CtClass cc = pool.makeClass(in);
        // The filter must declare a method named invoke, or NotFoundException propagates out of
        // transform.
        CtMethod invoke = cc.getDeclaredMethod("invoke");
        addInterceptorForInvokeMethod(className, invoke, loader, cc);
        return JavassistUtil.defrostAndToBytes(cc, true);
    }

    protected void addInterceptorForInvokeMethod(String className, CtMethod originMethod, ClassLoader loader,
            CtClass clazz)
            throws CannotCompileException, NotFoundException, ClassNotFoundException {
        String proxyBody = proxyMethodBodyString(className, originMethod);
        MethodUtil.createProxyMethod(originMethod, loader, clazz, proxyBody);
        LOGGER.info("Interceptor added for invoke method !");
    }

    // 生成 invoke(Invoker,Invocation) 的代理方法体
    private String proxyMethodBodyString(String className, CtMethod originMethod) {
        // The body reaches the original logic under this suffixed name, so that method must exist
        // in the class for the body to compile.
        String newMethodName = originMethod.getName() + "$sentryProxy";
        String collectorClassName = ConsumerCollector.class.getName();
        String configManagerClassName = ConfigManager.class.getName();
        String logHelperClassName = LogHelper.class.getName();
        String rpcContextClass;
        // The publisher decides which package the RpcInvocation, Result, GenericService and
        // RpcContext types come from; any other value throws.
        DubboTransformerUtil.Publisher publisher = DubboTransformerUtil.getPublisher(className);
        StringBuilder body = new StringBuilder();
        body.append("{ ");
        switch (publisher) {
            case ALIBABA:
                // In Javassist source, $1 is the invoker, $2 the invocation and $$ all arguments;
                // invocations of any other type bypass all measuring.
                body.append("if(!($2 instanceof com.alibaba.dubbo.rpc.RpcInvocation)){");
                body.append("return ").append(newMethodName).append("($$);");
                body.append("}"); // 防止异常 # 将非dubbo的rpcinvocation直接忽略.
                body.append("com.alibaba.dubbo.rpc.Result result;");
                body.append(
                        "com.alibaba.dubbo.rpc.RpcInvocation rpcInvocation = (com.alibaba.dubbo.rpc.RpcInvocation)$2;");
                // For generic calls, the real method name and parameter types are read from the
                // first two arguments.
                body.append("boolean "
                        + "isGeneric = \"com.alibaba.dubbo.rpc.service.GenericService\".equals($1.getInterface().getName());");
                rpcContextClass = "com.alibaba.dubbo.rpc.RpcContext";
                break;
            case APACHE:
                body.append("if(!($2 instanceof org.apache.dubbo.rpc.RpcInvocation)){");
                body.append("return ").append(newMethodName).append("($$);");
                body.append("}"); // 防止异常 # 将非dubbo的rpcinvocation直接忽略.
                body.append("org.apache.dubbo.rpc.Result result;");
                body.append("org.apache.dubbo.rpc.RpcInvocation rpcInvocation = (org.apache.dubbo.rpc.RpcInvocation)$2;");
                body.append(
                        "boolean isGeneric = \"org.apache.dubbo.rpc.service.GenericService\".equals($1.getInterface().getName());");
                rpcContextClass = "org.apache.dubbo.rpc.RpcContext";
                break;
            default:
                throw new IllegalArgumentException("unknown dubbo : " + className);
        }
        body.append(DubboConsumerDetailStats.class.getName()).append(" detailStats = null;");
        body.append(DubboConsumerClusterStats.class.getName()).append(" clusterStats = null;");
        // When the collector is disabled, the stats stay null and no lookups run.
        body.append("long startTime = 0;");
        body.append("boolean isEnable=").append(collectorClassName).append(".isEnabled();");
        body.append("boolean isIgnoreEx=").append(configManagerClassName).append(".dubboIgnoreException();");
        body.append("if(isEnable){");
        body.append("String serviceInterface = $1.getInterface().getName();");
        body.append("String methodName = rpcInvocation.getMethodName();");
        body.append("String[] paramTypes = null;");
        // A failure reading the name or types is logged and the call goes on; for example,
        // paramTypes may stay null.
        body.append("try{");
        body.append("if(isGeneric){");
        body.append("serviceInterface = $1.getUrl().getServiceInterface();");
        body.append("methodName = rpcInvocation.getArguments()[0].toString();");
        body.append("paramTypes = (String[])rpcInvocation.getArguments()[1];");
        body.append("}else{");
        body.append("Class[] cts = rpcInvocation.getParameterTypes();");
        body.append("paramTypes = ").append(collectorClassName).append(".convertClassToString(cts);");
        body.append("}");
        body.append("}catch(Throwable ee){").append(logHelperClassName)
                .append(".error(\"ConsumerContextFilter get methodName or parameterType occur error.\",ee);}");

        // The consumer's own cluster name is attached to the RPC context before the call, for the
        // provider side to read.
        body.append("if (").append(rpcContextClass).append(".getContext() != null) {");
        body.append("String consumer = ").append(SystemUtil.class.getName()).append(".getClusterName();");
        body.append(rpcContextClass).append(".getContext().setAttachment(\"")
                .append(Const.SENTRY_SOURCE_CLUSTER_NAME).append("\",consumer);"); // 这里设置上consumer的clustername便于provider获取.
        body.append("}");
        body.append("String provider = $1.getUrl().getParameter(\"").append(Const.SENTRY_TARGET_CLUSTER_NAME)
                .append("\");");
        // A URL without the target cluster parameter is counted under the unknown cluster.
        body.append("if(provider == null){ provider = \"").append(Constants.UNKOWN)
                .append("\";}"); // 如果没有取到,则是unkown
        // Timing starts after the lookups, so their cost is not part of the measured time.
        body.append("startTime=System.nanoTime();");
        body.append("detailStats=")
                .append(collectorClassName)
                .append(".onDetailStart(serviceInterface, methodName, paramTypes, provider);");
        body.append("clusterStats=").append(collectorClassName).append(".onClusterStart(provider);");
        body.append("}");
        body.append("try{");
        body.append("result = ").append(newMethodName).append("($$);");
        // An exception in the result counts as an error, unless ignoring is configured and the
        // call is not generic. In that case, exceptions whose exact class the interface method
        // declares are skipped. For example, with IOException declared, an IOException is skipped
        // but a FileNotFoundException is recorded, since the match uses equals.
        body.append("if(result.hasException()){");
        body.append("if(isIgnoreEx && !isGeneric){"); // 如果是泛化调用，我们目前无法判断. 所以就先直接记录下
        body.append("try{"); // 此处可以忽略上面的反射异常，因为经过结果判定已经查过方法了
        body.append(
                "java.lang.reflect.Method method = $1.getInterface().getMethod(rpcInvocation.getMethodName(),rpcInvocation.getParameterTypes());");
        body.append("Class[] es = method.getExceptionTypes();");
        body.append("Throwable exception = result.getException();");
        body.append("boolean ig = false;");
        body.append("for(int i=0;i<es.length;i++){");
        body.append("if(exception.getClass().equals(es[i])) { ig = true; break; }"); // 方法级的判定：如果是方法异常在provider抛出，则忽略.
        body.append("}");
        body.append("if(!ig){"); // 不在方法异常里则应该记录,否则不记录，忽略这个异常，因为既声明了也处理了
        body.append("if(detailStats != null) detailStats.onThrowable(result.getException());");
        body.append("if(clusterStats != null) clusterStats.onThrowable(result.getException());");
        // If the reflective check fails, the exception is swallowed and the error goes unrecorded.
        body.append("}}catch(Throwable ie){}"); // catch以防万一，不过前面已经查过了，这里就先忽略这种异常
        body.append("}else{"); // 不忽略的话就记录
        body.append("if(detailStats!=null)detailStats.onThrowable(result.getException());");
        body.append("if(clusterStats!=null)clusterStats.onThrowable(result.getException());");
        body.append("}}");
        // An exception thrown by the original call is recorded only when ignoring is off, and it
        // is always rethrown.
        body.append("}catch(Throwable t){");
        body.append("if(detailStats!=null && !isIgnoreEx) detailStats.onThrowable(t);");
        body.append("if(clusterStats!=null && !isIgnoreEx) clusterStats.onThrowable(t);");
        body.append("throw t;");
        body.append("}");
        // Elapsed nanoseconds reach each stats object that exists, whether the call returned
        // normally, returned an error result or threw.
        body.append("finally{if(isEnable){");
        body.append("long timeUsed = System.nanoTime()-startTime;");
        body.append("if(detailStats!=null) detailStats.onFinally(timeUsed);");
        body.append("if(clusterStats!=null) clusterStats.onFinally(timeUsed);");
        body.append("}}");
        body.append("return result;");
        body.append("}");
        return body.toString();
    }
}
