/*
 * Rewrites Dubbo's EchoFilter class, under either the com.alibaba or the org.apache package, so
 * that each provider call passing through its invoke method is measured. The transform method
 * parses the class bytes with Javassist, finds invoke(Invoker, Invocation) for the detected
 * publisher, adds trace code through EchoFilterTransformerForTrace, and then has MethodUtil wrap
 * the method with a body built as Java source text. That body calls the static hooks on
 * ProviderCollector to open per-method and per-source-cluster statistics before delegating to
 * invoke$sentryProxy. It then records errors and the elapsed nanoseconds on whichever statistics
 * objects were returned.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.provider;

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

public class EchoFilterTransformer implements NamedTransformer {
    private static final Logger LOG = CollectorLogFactory.getLogger(EchoFilterTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("com/alibaba/dubbo/rpc/filter/EchoFilter");
        set.add("org/apache/dubbo/rpc/filter/EchoFilter");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into DubboEchoFilterTransformer().....");
        // Registering here means the collector is only registered once an EchoFilter is actually
        // being loaded.
        CollectorsToRegister.register(ProviderCollector.instance.getCollectorName());

        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        // The Dubbo version is read from the jar behind the class's protection domain and stored
        // on the info aggregator for reporting.
        String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
        ProviderCollector.setDubboVersion(version);

        // The class is built from the bytes being loaded rather than looked up in the pool, so the
        // rewrite starts from exactly this definition.
        CtClass cc = pool.makeClass(ins);
        CtClass[] params = new CtClass[2];
        
        // The publisher chosen from the class name decides which Invoker and Invocation types
        // locate the overload of invoke; the target's loader is added to the class path if those
        // types are not yet visible to Javassist.
        DubboTransformerUtil.Publisher publisher = DubboTransformerUtil.getPublisher(className);
        
        switch (publisher) {
        case APACHE:
            params[0] = JavassistUtil.addToClassPathIfNotExist("org.apache.dubbo.rpc.Invoker", loader);
            params[1] = JavassistUtil.addToClassPathIfNotExist("org.apache.dubbo.rpc.Invocation", loader);
            break;
        case ALIBABA:
            params[0] = JavassistUtil.addToClassPathIfNotExist("com.alibaba.dubbo.rpc.Invoker", loader);
            params[1] = JavassistUtil.addToClassPathIfNotExist("com.alibaba.dubbo.rpc.Invocation", loader);
            break;
        default:
            throw new IllegalArgumentException("unknown dubbo : " + className);
        }
        // Throws NotFoundException if no invoke method takes exactly these two parameter types, so
        // the transform fails instead of returning unchanged bytes.
        CtMethod method = cc.getDeclaredMethod("invoke", params);
        createProxyMethodForDubboProvider(method, loader, cc,pool,className,publisher);
        return JavassistUtil.defrostAndToBytes(cc);
    }



    /**
     * Order matters here: the trace code is inserted into the original method before the
     * statistics proxy body is built and installed around it.
     */
    protected void createProxyMethodForDubboProvider(CtMethod method, ClassLoader loader, CtClass clazz,ClassPool pool,String className,DubboTransformerUtil.Publisher publisher)
        throws CannotCompileException, NotFoundException,ClassNotFoundException {
        EchoFilterTransformerForTrace.enhanceTraceCode(method,clazz,pool);
        
        String body = proxyMethodBodyString(method, loader, clazz,className,publisher);
        MethodUtil.createProxyMethod(method, loader, clazz, body);
    }

    /**
     * Builds the Javassist source for the replacement invoke, where $1 is the Invoker, $2 the
     * Invocation and $$ forwards every original argument unchanged.
     */
    private String proxyMethodBodyString(CtMethod originMethod, ClassLoader loader, CtClass clazz,String className,DubboTransformerUtil.Publisher publisher) {
        // This name must match the method the generated body delegates to, or the body will not
        // compile.
        String newMethodName = originMethod.getName() + "$sentryProxy";
        String collectorClassName = ProviderCollector.class.getName();
        String configManagerClassName = ConfigManager.class.getName();
        String logHelperClassName = LogHelper.class.getName();


        StringBuilder body = new StringBuilder();
        body.append("{ ");
        // Invocations that are not RpcInvocation instances skip all statistics and are forwarded
        // directly, because the later code relies on the cast to RpcInvocation.
        switch (publisher) {
        case APACHE:
            body.append("if(!($2 instanceof org.apache.dubbo.rpc.RpcInvocation)){");
            body.append("return "+ newMethodName +"($$);");
            body.append("}");
            body.append("org.apache.dubbo.rpc.RpcInvocation invocation = (org.apache.dubbo.rpc.RpcInvocation)$2;");
            body.append("org.apache.dubbo.rpc.Result result;");
            break;
        case ALIBABA:
            body.append("if(!($2 instanceof com.alibaba.dubbo.rpc.RpcInvocation)){");
            body.append("return "+ newMethodName +"($$);");
            body.append("}");
            body.append("com.alibaba.dubbo.rpc.RpcInvocation invocation = (com.alibaba.dubbo.rpc.RpcInvocation)$2;");
            body.append("com.alibaba.dubbo.rpc.Result result;");
            break;
        default:
            throw new IllegalArgumentException("unknown dubbo : " + className);
        }
        
        
        // The locals are declared before the try so that catch and finally can read them; they
        // stay 0 or null while collection is disabled, and the null checks below depend on that.
        body.append("long startTime=0;");
        body.append(DubboProviderDetailStats.class.getName() + " detailStats =null;");
        body.append(DubboProviderClusterStats.class.getName() + " clusterStats =null;");
        // Enablement is read once per call, so the catch and finally blocks act consistently even
        // if the setting changes mid-call.
        body.append("boolean isEnable="+collectorClassName+".isEnabled();");
        body.append("boolean isIgnoreEx="+configManagerClassName+".dubboIgnoreException();");
        body.append("if(isEnable){");
        body.append("String methodName=invocation.getMethodName();");
        body.append("String[] cts=null;");
        body.append("try{");
        // For a generic call the real method name is the first argument and the parameter types
        // are the second, already as a String array; for example $invoke("sayHello",
        // ["java.lang.String"], …) is reported as sayHello.
        body.append("if(\"$invoke\".equals(methodName)){");
        body.append("methodName=invocation.getArguments()[0].toString();");
        body.append("cts = (String[])invocation.getArguments()[1];");
        body.append("}else{");
        // Otherwise the declared parameter classes become simple names, for example String.class
        // gives "String".
        body.append("Class[] ctss=invocation.getParameterTypes();");
        body.append("cts="+collectorClassName+".convertClassToString(ctss);");
        body.append("}");
        // If reading the name or types fails, the error is logged and collection continues with
        // the original method name and null types.
        body.append("}catch(Throwable ee){"+logHelperClassName+".error(\"DubboEchoFilterTransformer get methodName or parameterType occur error.\",ee);}");
        
        body.append("String sourceCluster=invocation.getAttachment(\"" + Const.SENTRY_SOURCE_CLUSTER_NAME
            + "\");");
        // A caller that sends no source-cluster attachment is grouped under the shared unknown
        // constant instead of a null key.
        body.append("if(sourceCluster==null){sourceCluster=\"" + Constants.UNKOWN + "\";}");
        // The start time is taken just before the statistics are opened, so the measured time
        // covers the open calls and the delegated invocation.
        body.append("startTime=System.nanoTime();");
        // Either start call may return null, for example when ProviderCollector filters the method
        // out, which is why every later use is null-checked.
        body.append("detailStats="+collectorClassName+".onDetailStart($1.getInterface().getName(), methodName,cts, sourceCluster);");
        body.append("clusterStats="+collectorClassName+".onClusterStart(sourceCluster);");
        body.append("}");
        body.append("try{");
        body.append("result = " + newMethodName + "($$);");
        // Dubbo can report a business exception inside the Result instead of throwing it, so this
        // branch counts such results as errors unless the ignore setting filters them.
        body.append(" if(result.hasException()){");
        body.append("if(isIgnoreEx){");
            body.append(ignoreDeclareEx());
        body.append("}else{");
            body.append("if(detailStats!=null)detailStats.onThrowable(result.getException());");
            body.append("if(clusterStats!=null)clusterStats.onThrowable(result.getException());");
        body.append("}");
        body.append("}");
        body.append("return result;");
        
        body.append("}");
        // An exception thrown by the delegated call is counted on both statistics and then
        // rethrown unchanged, so callers see the same failure they would without the proxy.
        body.append("catch(Throwable t){if(isEnable){");
        body.append("if(detailStats!=null)detailStats.onThrowable(t);");
        body.append("if(clusterStats!=null)clusterStats.onThrowable(t);");
        body.append("}");
        body.append("throw t;");
        body.append("}");
        // Elapsed time is recorded on every exit path, normal or exceptional, as the difference of
        // two System.nanoTime readings; for example 1,000,000 and 4,500,000 give 3,500,000 ns.
        body.append("finally{if(isEnable){");
            
            body.append("long endTime=System.nanoTime();"); 
            body.append("long timeUsed=endTime-startTime;"); 
            body.append("if(detailStats!=null)detailStats.onFinally(timeUsed);");
            body.append("if(clusterStats!=null)clusterStats.onFinally(timeUsed);");
        body.append("}");
        body.append("}");
        
        body.append("}");
        
        return body.toString();
    }

    
    /**
     * Builds a fragment that is only valid inside the proxy body, since it reads the invocation,
     * result, detailStats and clusterStats locals declared there.
     */
    private String ignoreDeclareEx(){
        StringBuilder body = new StringBuilder();
        body.append("try{");
        // The method is looked up on the service interface from the invoker, using the
        // invocation's name and parameter types, to obtain its declared exception types.
        body.append("java.lang.reflect.Method method = " +
                            "$1.getInterface()." +
                            "getMethod(invocation.getMethodName(),invocation.getParameterTypes());");
        body.append("Class[] es = method.getExceptionTypes();");
        body.append("Throwable exception = result.getException();");
        body.append("boolean ig = false;");
        body.append("for(int i = 0;i<es.length;i++){");
        // The match uses exact class equality, so a subclass of a declared exception is not
        // ignored and is still counted as an error.
        body.append("if(exception.getClass().equals(es[i])) {");
        body.append("ig = true;break;");
        body.append("}");
        body.append("}");
        body.append("if(!ig){");
            body.append("if(detailStats!=null)detailStats.onThrowable(result.getException());");
            body.append("if(clusterStats!=null)clusterStats.onThrowable(result.getException());");
        body.append("}");
        // If the lookup fails, for example for a generic call ($invoke), which the interface has
        // no method of, the error is counted.
        body.append("}catch(Throwable ie){");
            body.append("if(detailStats!=null)detailStats.onThrowable(result.getException());");
            body.append("if(clusterStats!=null)clusterStats.onThrowable(result.getException());");
        body.append("}");
        return body.toString();
    }
    
    private String alibabaProxyMethodBodyString(CtMethod originMethod, ClassLoader loader, CtClass clazz) {
        String newMethodName = originMethod.getName() + "$sentryProxy";
        String collectorClassName = ProviderCollector.class.getName();
        String configManagerClassName = ConfigManager.class.getName();
        

        StringBuilder body = new StringBuilder();
        body.append("{ ");
        
        body.append("long startTime=0;");
        body.append(DubboProviderDetailStats.class.getName() + " detailStats =null;");
        body.append(DubboProviderClusterStats.class.getName() + " clusterStats =null;");
        body.append("boolean isEnable="+collectorClassName+".isEnabled();");
        body.append("boolean isIgnoreEx="+configManagerClassName+".dubboIgnoreException();");
        body.append("if(isEnable){");
        body.append("com.alibaba.dubbo.rpc.RpcInvocation invocation = (com.alibaba.dubbo.rpc.RpcInvocation)$2;");
        body.append("String methodName=invocation.getMethodName();");
        body.append("Class[] cts=invocation.getParameterTypes();");
        body.append("String sourceCluster=invocation.getAttachment(\"" + Const.SENTRY_SOURCE_CLUSTER_NAME
                + "\");");
        body.append("if(sourceCluster==null){sourceCluster=\"" + Constants.UNKOWN + "\";}");
        
        body.append("startTime=System.nanoTime();");
        body.append("detailStats="+collectorClassName+".onDetailStart($1.getInterface().getName(), methodName,cts, sourceCluster);");
        body.append("clusterStats="+collectorClassName+".onClusterStart(sourceCluster);");
        body.append("}");
        body.append("try{");
        body.append("com.alibaba.dubbo.rpc.Result result = " + newMethodName + "($$);");
        body.append(" if(result.hasException()){");
        body.append("if(isIgnoreEx){");
            body.append(ignoreDeclareEx());
        body.append("}else{");
            body.append("if(detailStats!=null)detailStats.onThrowable(result.getException());");
            body.append("if(clusterStats!=null)clusterStats.onThrowable(result.getException());");
        body.append("}");
        body.append("}");
        body.append("return result;");
        
        body.append("}");
        body.append("catch(Throwable t){if(isEnable){");
        body.append("if(detailStats!=null)detailStats.onThrowable(t);");
        body.append("if(clusterStats!=null)clusterStats.onThrowable(t);");
        body.append("}");
        body.append("throw t;");
        body.append("}");
        body.append("finally{if(isEnable){");
            
            body.append("long endTime=System.nanoTime();"); 
            body.append("long timeUsed=endTime-startTime;"); 
            body.append("if(detailStats!=null)detailStats.onFinally(timeUsed);");
            body.append("if(clusterStats!=null)clusterStats.onFinally(timeUsed);");
        body.append("}");
        body.append("}");
        
        body.append("}");
        
        return body.toString();
    }
}
