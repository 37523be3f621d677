/*
 * Rewrites the bytecode of Dubbo's com.alibaba MockClusterInvoker with Javassist so that each
 * consumer call is timed and its failures counted through ConsumerCollector. transform registers
 * the collector, records the Dubbo jar version, parses the class, and then adds private fields
 * that are filled at the end of the (Directory, Invoker) constructor. It then replaces
 * invoke(Invocation) with generated source that forwards every argument to a method named
 * invoke$sentryProxy; MethodUtil.createProxyMethod installs that source. The generated invoke code
 * reads the added fields on each call, so the constructor must be changed before the invoke body
 * is compiled. The static changeConstructor adds only the interface and cluster fields, and the
 * trace transformer reuses it.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.consumer;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.dubbo.Const;
import com.netease.sentry.javaagent.collector.plugin.helper.LogHelper;
import com.netease.sentry.javaagent.collector.util.Constants;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.MethodUtil;
import com.netease.sentry.javaagent.collector.util.SystemUtil;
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
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

@Deprecated
public class MockClusterInvokerTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(MockClusterInvokerTransformer.class);

    /**
     * These names are spliced into generated source. The constructor code, the invoke body and the
     * trace transformer must all use the same strings, or the generated code will not compile.
     */
    public static String FIELD_METHOD_INTERFACE_NAME="sentryInterfaceClass";

    public static String FIELD_SENTRY_TARGET_CLUSTER_NAME="targetClusterName";

    /**
     * An int rather than a boolean, and the generated code compares it with ==1 and ==0. It holds
     * 1 when the wrapped interface is GenericService and 0 otherwise.
     */
    public static String FIELD_IS_GENERIC="isGeneric";

    @Override
    public Set<String> getNames() {
        // Names use the JVM's slash-separated internal form. Only the com.alibaba package is
        // matched here.
        Set<String> set=new HashSet<>();
        set.add("com/alibaba/dubbo/rpc/cluster/support/wrapper/MockClusterInvoker");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into DubboMockClusterInvokerTransformer.....");

        // This runs each time the class is transformed, before any bytecode work, so the collector
        // is registered even if a later step throws.
        CollectorsToRegister.register(ConsumerCollector.instance.getCollectorName());
        // The version is read from the jar that the class's protection domain points at.
        String version= Util.getJarVersionFromProtectionDomain(protectionDomain);
        ConsumerCollector.setDubboVersion(version);

        // This uses the default pool rather than one tied to loader, and makeClass builds the
        // CtClass straight from the supplied bytes.
        ClassPool pool= ClassPool.getDefault();
        InputStream ins=new ByteArrayInputStream(classfileBuffer);
        CtClass cls=pool.makeClass(ins);

        // This is the JVM descriptor for a constructor taking (Directory, Invoker) and returning
        // void. If no such constructor exists, getConstructor throws NotFoundException and the
        // whole transform fails.
        String signature="(Lcom/alibaba/dubbo/rpc/cluster/Directory;Lcom/alibaba/dubbo/rpc/Invoker;)V";
        CtConstructor constructor=cls.getConstructor(signature);

        // This must come before the invoke rewrite, because the invoke body refers to the fields
        // added here.
        changeConstructorWithGenericFlag(pool,constructor,cls);

        // The Invocation type is resolved through the application loader so that getDeclaredMethod
        // can match the invoke(Invocation) overload.
        CtClass[] params = new CtClass[]{
                JavassistUtil.addToClassPathIfNotExist("com.alibaba.dubbo.rpc.Invocation",loader),
        };
        CtMethod method=cls.getDeclaredMethod("invoke",params);

        addInterceptorForInvokeMethod(method,loader,cls,pool);

        // toBytecode freezes the CtClass, and defrost lets the same pooled CtClass be changed
        // again if this class name is transformed once more.
        byte[] bb=cls.toBytecode();
        cls.defrost();

        return bb;
    }

    /**
     * This adds the interface-name and target-cluster fields, but not isGeneric. The interface
     * name always comes from the Directory's interface. For example, a consumer URL without the
     * target-cluster parameter leaves getParameter returning null, so the field is set to
     * Constants.UNKOWN.
     */
    static void changeConstructor(ClassPool pool,CtConstructor constructor,CtClass cls) throws CannotCompileException, NotFoundException {

        CtField interfaceField = new CtField(pool.getCtClass("java.lang.String"),FIELD_METHOD_INTERFACE_NAME,cls);
        interfaceField.setModifiers(Modifier.PRIVATE);
        cls.addField(interfaceField);

        CtField clusterField = new CtField(pool.getCtClass("java.lang.String"),FIELD_SENTRY_TARGET_CLUSTER_NAME,cls);
        clusterField.setModifiers(Modifier.PRIVATE);
        cls.addField(clusterField);

        StringBuilder after=new StringBuilder();
        after.append("{ ");

        // In Javassist source, $0 is this and $1 is the first constructor argument, here the
        // Directory.
        after.append("$0." + FIELD_METHOD_INTERFACE_NAME + "=$1.getInterface().getName();");

        after.append("$0."+ FIELD_SENTRY_TARGET_CLUSTER_NAME +"=$1.getUrl().getParameter(\""+ Const.SENTRY_TARGET_CLUSTER_NAME+"\");");

        after.append("if($0."+FIELD_SENTRY_TARGET_CLUSTER_NAME+"==null){$0."+FIELD_SENTRY_TARGET_CLUSTER_NAME+"=\""+ Constants.UNKOWN+"\";}");

        after.append(" }");

        // insertAfter without the finally flag runs only when the constructor returns normally.
        constructor.insertAfter(after.toString());
        LOG.info("interceptor add for MockClusterInvoker constructor");

    }


    /**
     * This is the variant used by transform. For a GenericService reference, the real interface
     * name comes from the URL's service interface and isGeneric becomes 1. For any other
     * interface, the Directory's interface name is used and isGeneric becomes 0.
     */
    private void changeConstructorWithGenericFlag(ClassPool pool,CtConstructor constructor,CtClass cls) throws CannotCompileException, NotFoundException {

        CtField interfaceField = new CtField(pool.getCtClass("java.lang.String"),FIELD_METHOD_INTERFACE_NAME,cls);
        interfaceField.setModifiers(Modifier.PRIVATE);
        cls.addField(interfaceField);

        CtField clusterField = new CtField(pool.getCtClass("java.lang.String"),FIELD_SENTRY_TARGET_CLUSTER_NAME,cls);
        clusterField.setModifiers(Modifier.PRIVATE);
        cls.addField(clusterField);

        CtField isGenericField = new CtField(pool.getCtClass("int"),FIELD_IS_GENERIC,cls);
        isGenericField.setModifiers(Modifier.PRIVATE);
        cls.addField(isGenericField);

        StringBuilder after=new StringBuilder();
        after.append("{ ");

        after.append("if(\"com.alibaba.dubbo.rpc.service.GenericService\".equals($1.getInterface().getName())){");
        after.append("$0."+ FIELD_METHOD_INTERFACE_NAME +"=$1.getUrl().getServiceInterface();");
        after.append("$0."+ FIELD_IS_GENERIC +"=1;");
        after.append("}else{");
        after.append("$0." + FIELD_METHOD_INTERFACE_NAME + "=$1.getInterface().getName();");
        after.append("$0."+ FIELD_IS_GENERIC +"=0;");
        after.append("}");

        after.append("$0."+ FIELD_SENTRY_TARGET_CLUSTER_NAME +"=$1.getUrl().getParameter(\""+ Const.SENTRY_TARGET_CLUSTER_NAME+"\");");
        after.append("if($0."+FIELD_SENTRY_TARGET_CLUSTER_NAME+"==null){$0."+FIELD_SENTRY_TARGET_CLUSTER_NAME+"=\""+ Constants.UNKOWN+"\";}");

        after.append("}");

        constructor.insertAfter(after.toString());
        LOG.info("interceptor add for MockClusterInvoker constructor");

    }


    /**
     * The body string is built first and then handed to MethodUtil together with the method it
     * replaces.
     */
    protected void addInterceptorForInvokeMethod(CtMethod originMethod,ClassLoader loader,CtClass clazz,ClassPool pool) throws
            CannotCompileException, NotFoundException, ClassNotFoundException {

        String body = proxyMethodBodyStringWithGenericFlag(originMethod,loader,clazz);
        MethodUtil.createProxyMethod(originMethod,loader,clazz,body);

        LOG.info("Interceptor added for invoke method !");

    }

    /**
     * This is the non-generic body. It passes the invocation's Class[] parameter types to
     * onDetailStart and applies the declared-exception filter whenever the ignore setting is on.
     */
    private String proxyMethodBodyString(CtMethod originMethod,ClassLoader loader,CtClass clazz){

        String newMethodName = originMethod.getName()+ "$sentryProxy";

        String collectorClassName = ConsumerCollector.class.getName();
        String configManagerClassName = ConfigManager.class.getName();

        StringBuilder body = new StringBuilder();
        body.append("{ ");
        // These locals are declared outside the if so that the try, catch and finally blocks can
        // see them. When collection is disabled, startTime stays 0 and both stats stay null.
        body.append("long startTime=0;");
        body.append(DubboConsumerDetailStats.class.getName() + " detailStats =null;");
        body.append(DubboConsumerClusterStats.class.getName() + " clusterStats =null;");

        // The enabled flag is read once per call, so the start hooks and the finally hooks always
        // agree, even if the setting changes mid-call.
        body.append("boolean isEnable=" + collectorClassName +".isEnabled();");

        body.append("boolean isIgnoreEx=" + configManagerClassName +".dubboIgnoreException();");

        body.append("if(isEnable){");
        // This assumes every invocation reaching this point is an RpcInvocation, which is needed
        // for setAttachmentIfAbsent.
        body.append("com.alibaba.dubbo.rpc.RpcInvocation invocation = (com.alibaba.dubbo.rpc.RpcInvocation)$1;");
        body.append("String methodName=invocation.getMethodName();");
        body.append("Class[] cts=invocation.getParameterTypes();");
        body.append("String thisClusterName=" + SystemUtil.class.getName() + ".getClusterName();");
        // The local cluster name is attached to the outgoing call only if no value for that key is
        // present yet.
        body.append("invocation.setAttachmentIfAbsent(\""
                + Const.SENTRY_SOURCE_CLUSTER_NAME + "\",thisClusterName);");
        body.append("startTime=System.nanoTime();");
        body.append("detailStats=" + collectorClassName + ".onDetailStart($0." + FIELD_METHOD_INTERFACE_NAME + ", methodName," +
                "cts, $0." + FIELD_SENTRY_TARGET_CLUSTER_NAME + ");");
        body.append("clusterStats=" + collectorClassName + ".onClusterStart($0." + FIELD_SENTRY_TARGET_CLUSTER_NAME + ");");
        body.append("}");

        body.append("try{");
        // $$ forwards all the original arguments, so the call goes through the preserved original
        // logic.
        body.append("com.alibaba.dubbo.rpc.Result result = "+newMethodName+"($$);");

        // A failed remote call comes back as a Result carrying an exception instead of being
        // thrown, so it is counted here.
        body.append(" if(result.hasException()){");
        //if set sentry ignore exception config and exception is declared throws do not statistic exception

        body.append("if(isIgnoreEx){");
        body.append(ignoreDeclareEx(clazz));
        body.append("}else{");

        body.append("if(detailStats!=null)detailStats.onThrowable(result.getException());");
        body.append("if(clusterStats!=null)clusterStats.onThrowable(result.getException());");
        body.append("}}");

        body.append("return result;");
        body.append("}");
        // Anything thrown by the call itself is counted and then rethrown unchanged.
        body.append("catch(Throwable t){if(isEnable){");
        body.append("if(detailStats!=null)detailStats.onThrowable(t);");
        body.append("if(clusterStats!=null)clusterStats.onThrowable(t);");
        body.append("}");
        //throw it, else exception will lose
        body.append("throw t;");
        body.append("}");
        // The finally block records elapsed nanoseconds for both normal returns and throws, but
        // only when collection was enabled at the start of the call.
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
     * This is the variant used by transform. Generic calls get their method name and parameter
     * type names from the arguments instead of from the invocation's signature.
     */
    private String proxyMethodBodyStringWithGenericFlag(CtMethod originMethod,ClassLoader loader,CtClass clazz){

        String newMethodName = originMethod.getName()+ "$sentryProxy";

        String collectorClassName = ConsumerCollector.class.getName();
        String configManagerClassName = ConfigManager.class.getName();
        String logHelperClassName = LogHelper.class.getName();

        StringBuilder body = new StringBuilder();
        body.append("{ ");
        body.append("long startTime=0;");
        body.append(DubboConsumerDetailStats.class.getName() + " detailStats =null;");
        body.append(DubboConsumerClusterStats.class.getName() + " clusterStats =null;");

        body.append("boolean isEnable=" + collectorClassName +".isEnabled();");

        body.append("boolean isIgnoreEx=" + configManagerClassName +".dubboIgnoreException();");

        body.append("if(isEnable){");
        body.append("com.alibaba.dubbo.rpc.RpcInvocation invocation = (com.alibaba.dubbo.rpc.RpcInvocation)$1;");
        body.append("String methodName=invocation.getMethodName();");

        // For a generic call, arguments[0] is taken as the method name and arguments[1] as a
        // String[] of type names; for example, ("sayHello", ["java.lang.String"], args) yields
        // methodName "sayHello". Other calls convert their Class[] through convertClassToString.
        body.append("String[] ctss= null;");
        body.append("try{");
        body.append("if($0." + FIELD_IS_GENERIC + "==1){");
        body.append("methodName=invocation.getArguments()[0].toString();");
        body.append("ctss = (String[])invocation.getArguments()[1];");
        body.append("}else{");

        body.append("Class[] cts=invocation.getParameterTypes();");
        body.append("ctss="+collectorClassName+".convertClassToString(cts);");
        body.append("}");
        // Extraction failures are only logged. The call then continues with whatever methodName
        // and ctss already hold, so ctss may still be null.
        body.append("}catch(Throwable ee){"+ logHelperClassName +
                ".error(\"MockClsuterInvoker get methodName or parameterType occur error.\",ee);}");

        body.append("String thisClusterName=" + SystemUtil.class.getName() + ".getClusterName();");
        body.append("invocation.setAttachmentIfAbsent(\""
                + Const.SENTRY_SOURCE_CLUSTER_NAME + "\",thisClusterName);");
        body.append("startTime=System.nanoTime();");

        body.append("detailStats=" + collectorClassName + ".onDetailStart($0." + FIELD_METHOD_INTERFACE_NAME + ", methodName," +
                "ctss, $0." + FIELD_SENTRY_TARGET_CLUSTER_NAME + ");");
        body.append("clusterStats=" + collectorClassName + ".onClusterStart($0." + FIELD_SENTRY_TARGET_CLUSTER_NAME + ");");
        body.append("}");

        body.append("try{");
        body.append("com.alibaba.dubbo.rpc.Result result = "+newMethodName+"($$);");

        body.append(" if(result.hasException()){");
        //if set sentry ignore exception config and exception is declared throws do not statistic exception

        body.append("if(isIgnoreEx && ($0." + FIELD_IS_GENERIC + "==0)){");
        body.append(ignoreDeclareEx(clazz));
        //generic service do not ignore
        body.append("}else{");

        body.append("if(detailStats!=null)detailStats.onThrowable(result.getException());");
        body.append("if(clusterStats!=null)clusterStats.onThrowable(result.getException());");
        body.append("}}");

        body.append("return result;");
        body.append("}");
        body.append("catch(Throwable t){if(isEnable){");
        body.append("if(detailStats!=null)detailStats.onThrowable(t);");
        body.append("if(clusterStats!=null)clusterStats.onThrowable(t);");
        body.append("}");
        //throw it, else exception will lose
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


    /**
     * This returns a fragment that is valid only inside the generated invoke body, because it
     * reads that body's result, detailStats and clusterStats locals. The exception is matched by
     * exact class against the interface method's declared throws; for example, a declared
     * IOException does not cover a FileNotFoundException, which is still counted. If the method
     * lookup or anything else in the fragment fails, the failure is swallowed and nothing is
     * counted.
     */
    private String ignoreDeclareEx(CtClass clazz){
        StringBuilder body=new StringBuilder();

        body.append("try{");
        body.append("com.alibaba.dubbo.rpc.RpcInvocation invo = (com.alibaba.dubbo.rpc.RpcInvocation)$1;");

        body.append(getInvoker(clazz));
        body.append("java.lang.reflect.Method method = invoker.getInterface().getMethod(invo.getMethodName(),invo.getParameterTypes());");
        body.append("Class[] es = method.getExceptionTypes();");

        body.append("Throwable exception = result.getException();");
        body.append("boolean ig = false;");
        body.append("for (int i=0;i<es.length;i++) {");
        body.append("if(exception.getClass().equals(es[i])) {");
        body.append("ig = true;break;");
        body.append("}");
        body.append("}");
        body.append("if(!ig){");
        body.append("if(detailStats!=null)detailStats.onThrowable(result.getException());");
        body.append("if(clusterStats!=null)clusterStats.onThrowable(result.getException());");
        body.append("}");
        body.append("}catch(Throwable ie){}");

        return body.toString();
    }

    /**
     * If the class declares an invoker field, the generated code reads it directly; otherwise it
     * calls getInvoker().
     */
    private String getInvoker(CtClass clazz){
        StringBuilder code=new StringBuilder();
        try {
            clazz.getDeclaredField("invoker");
            code.append("com.alibaba.dubbo.rpc.Invoker invoker=this.invoker;");
        } catch (NotFoundException e) {
            code.append("com.alibaba.dubbo.rpc.Invoker invoker=getInvoker();");
        }
        return code.toString();
    }
}
