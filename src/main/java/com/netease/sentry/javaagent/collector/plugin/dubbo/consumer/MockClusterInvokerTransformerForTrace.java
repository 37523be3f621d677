/*
 * Adds trace propagation to MockClusterInvoker.invoke for both com.alibaba and org.apache Dubbo.
 * On entry, invoke opens a Profiler entry named after the interface and method and tags it with
 * the target cluster. It then copies the trace id and path into the outgoing attachments and
 * clears those keys from the RpcContext. TraceEnhance supplies the catch and the exit code.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.consumer;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.dubbo.DubboTransformerUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.trace.Entry;
import com.netease.sentry.javaagent.trace.Header;
import com.netease.sentry.javaagent.trace.Profiler;
import com.netease.sentry.javaagent.trace.TraceId;
import com.netease.sentry.javaagent.trace.enhance.TraceEnhance;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds trace propagation to MockClusterInvoker.invoke of both Dubbo lines. Nothing is changed
 * unless tracing is enabled.
 */
public class MockClusterInvokerTransformerForTrace implements NamedTransformer {

    @Override
    public Set<String> getNames() {
        // Both package lines are matched, and dubboPackage later picks the matching type names
        // from the class name.
        Set<String> set = new HashSet<>();
        set.add("com/alibaba/dubbo/rpc/cluster/support/wrapper/MockClusterInvoker");
        set.add("org/apache/dubbo/rpc/cluster/support/wrapper/MockClusterInvoker");
        return set;
    }

    /**
     * The constructor gets the target-cluster field that the trace code reads, as in
     * MockClusterInvokerTransformer; the call statistics are ConsumerContextFilterTransformer's.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        // With tracing off, the original bytes are returned untouched.
        if (!ConfigManager.trace) {
            return classfileBuffer;
        }
        // The pool is resolved for this loader, unlike the default pool used by the statistics
        // transformer.
        ClassPool pool = JavassistUtil.getClassPool(loader);
        CtClass cls = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
        // This takes the first declared constructor and assumes its first parameter is the
        // Directory, because changeConstructor's code calls $1.getInterface() and $1.getUrl().
        MockClusterInvokerTransformer.changeConstructor(pool, cls.getDeclaredConstructors()[0], cls);
        // The method is looked up by name only, so the first declared invoke is the one changed.
        enhanceTraceCode(cls.getDeclaredMethod("invoke"), cls, pool);
        return JavassistUtil.defrostAndToBytes(cls);
    }

    /**
     * Tracing is checked again here so that callers other than transform also leave the method
     * unchanged when tracing is off.
     */
    public static void enhanceTraceCode(CtMethod originMethod, CtClass clazz, ClassPool pool) throws CannotCompileException, NotFoundException {
        if (!ConfigManager.trace){
            return;
        }

        StringBuilder code = new StringBuilder(550);
        code.append("{");
        code.append("try{");
        code.append(TraceId.classFullName+" tid="+Profiler.classFullName+".getTraceId();");
        code.append("if(null != tid){");
        code.append(getInvoker(clazz));
        // The entry name is the interface name, a dot, and the method name; for example,
        // DemoService with sayHello gives "...DemoService.sayHello". It is recorded under
        // "dubboConsumerCollector".
        code.append(Entry.classFullName + " entry="+Profiler.classFullName+".enter(" +
                "invoker.getInterface().getName()+\".\"+$1.getMethodName(),\"" + "dubboConsumerCollector" + "\");");
        code.append("java.util.Map attach = $1.getAttachments();");
        code.append("if(null != attach && null != entry){");
        // Reads the target-cluster field that MockClusterInvokerTransformer.changeConstructor adds,
        // so this compiles only on a class already rewritten by it.
        code.append("entry.setMsg($0."+ MockClusterInvokerTransformer.FIELD_SENTRY_TARGET_CLUSTER_NAME+");");
        code.append("attach.put(\""+ Header.TRACE_ID + "\""+","+"tid.getId());");
        code.append("attach.put(\""+Header.PATH_ID+"\","+"entry.getPath());");
        // On a provider thread Dubbo passes the attachments it received on to the calls made
        // there (RpcContext), which would replace the path set here with the received one.
        code.append(dubboPackage(clazz) + ".rpc.RpcContext.getContext().removeAttachment(\"" + Header.TRACE_ID + "\");");
        code.append(dubboPackage(clazz) + ".rpc.RpcContext.getContext().removeAttachment(\"" + Header.PATH_ID + "\");");
        code.append("}");
        code.append("}");
        // Any failure while preparing trace data is swallowed, so the call proceeds without trace
        // headers.
        code.append("}catch(Throwable eee){}");
        code.append("}");
        originMethod.insertBefore(code.toString());
        // The catch handler is appended around the whole method body, with the caught throwable
        // named ex.
        originMethod.addCatch(TraceEnhance.throwCatch,pool.get("java.lang.Throwable"),"ex");
        // With the finally flag set, the release code runs on both normal and exceptional exit.
        originMethod.insertAfter(TraceEnhance.release,true);
    }

    /**
     * The publisher is decided from the class name alone and selects the package prefix used in
     * the generated type names.
     */
    private static String dubboPackage(CtClass clazz) {
        return DubboTransformerUtil.getPublisher(clazz.getName()) == DubboTransformerUtil.Publisher.APACHE
                ? "org.apache.dubbo" : "com.alibaba.dubbo";
    }

    /**
     * This is the same field-or-getter choice as in MockClusterInvokerTransformer, but with a
     * package-qualified Invoker type.
     */
    private static String getInvoker(CtClass clazz){
        String type = dubboPackage(clazz) + ".rpc.Invoker";
        try {
            clazz.getDeclaredField("invoker");
            return type + " invoker=this.invoker;";
        } catch (NotFoundException e) {
            return type + " invoker=getInvoker();";
        }
    }
}
