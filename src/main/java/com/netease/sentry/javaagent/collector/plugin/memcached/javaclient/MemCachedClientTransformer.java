/*
 * Rewrites three memcached client classes as they load so that chosen operations are timed and
 * reported to MemCachedClientCollector. transform parses the class with Javassist, looks up each
 * declared method in InterceptorMethodsMap and hands matches to addInterceptor. addInterceptor
 * skips delegating overloads and picks the single-call or batch wrapper from the entry's batch
 * flag. Each wrapper keeps the method's name and signature, moves the original body to a private
 * name$sentryProxy method, and surrounds the call with start, throwable and finally callbacks
 * carrying a resource id registered for the entry's action.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached.javaclient;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.plugin.memcached.MemCachedClientCollector;
import com.netease.sentry.javaagent.collector.plugin.memcached.MemCachedInvokeAggregator;
import com.netease.sentry.javaagent.collector.plugin.memcached.MemCachedInvokeBatchAggregator;
import com.netease.sentry.javaagent.collector.plugin.memcached.MemCachedStats;
import com.netease.sentry.javaagent.collector.plugin.memcached.MemCachedStatsMap;
import com.netease.sentry.javaagent.collector.plugin.method.ClassAndMethod;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.OverloadCheckExpressEditor;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class MemCachedClientTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(MemCachedClientTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("com/danga/MemCached/MemCachedClient");
        set.add("com/whalin/MemCached/MemCachedClient");
        set.add("com/meetup/memcached/MemcachedClient");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {

        LOG.info("into MemCachedClientTransformer ...loader=" + loader);
        // Registration and the version record run on every transform call, before any method is
        // inspected, so they happen even if no method ends up wrapped.
        CollectorsToRegister.register(MemCachedClientCollector.instance.getCollectorName());
        
        String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
        MemCachedClientCollector.setJavaClientVersion(version);
       
        // The class is parsed from the supplied bytes, so the edits apply to exactly the
        // definition being loaded.
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        // The array is taken once, before any edits: wrapper copies added later are not in it and
        // are never wrapped again, while each original is visited once even though it gets
        // renamed.
        CtMethod[] methods = cc.getDeclaredMethods();
        // Dotted form of the class name, which the overload check compares call targets against.
        String rclassName = className.replace("/", "."); //for overload check
        for (CtMethod method : methods) {
            // Lookup is first by JVM descriptor, e.g. (Ljava/lang/String;)Ljava/lang/Object;, then
            // by bare name; since the keys registered in InterceptorMethodsMap are plain names,
            // each overload of a listed name such as get matches through the fallback.
            MethodItem item = InterceptorMethodsMap.getMethodItem(method.getSignature());
            if (item == null) {
                // fall back to lookup by method name
                item = InterceptorMethodsMap.getMethodItem(method.getName());
                if (item != null) {
                    addInterceptor(item, method, loader, cc,rclassName);
                }
            } else {
                addInterceptor(item, method, loader, cc,rclassName);
            }

        }

        // toBytecode freezes the CtClass; defrost unfreezes it so the class, still held by the
        // default pool, can be modified again if it is transformed later.
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }

    private void addInterceptor(MethodItem item, CtMethod method, ClassLoader loader, CtClass cc,String rclassName)
            throws CannotCompileException, NotFoundException, ClassNotFoundException {
        
       //skip overload method if caller is also in this method group.
        OverloadCheckExpressEditor oce = new OverloadCheckExpressEditor(rclassName,method.getName(),method.getSignature());
        // The editor is run over the method body; if it reports a call to another overload of the
        // same group, the method is left unwrapped so a delegating overload and the overload it
        // calls are not both timed.
        method.instrument(oce);
        if(oce.isOverrloadCall()){
            return ;
        }
        
        // Batch entries get ids from MemCachedInvokeBatchAggregator and record no hit flag; single
        // entries get ids from MemCachedInvokeAggregator and track hits.
        if (item.isBatchCall()) {
            addBatchInterceptor(method, loader, cc, item.getAction());
        } else {
            addSingleCallInterceptor(method, loader, cc, item.getAction());
        }

    }

    /**
     * Wraps one non-batch method so each call is timed and reported as a hit or a miss.
     */
    private void addSingleCallInterceptor(CtMethod originMethod, ClassLoader loader, CtClass clazz, String commandName)
            throws CannotCompileException, NotFoundException, ClassNotFoundException {

        Integer resourceId = MemCachedInvokeAggregator.RESOURCE_FACTORY.registerResource(commandName);
        // A null id means the aggregator has no room for another resource; the method is returned
        // unchanged and runs without timing.
        if (resourceId == null) {
            LOG.severe("resource is not enough !");
            return;
        }
        String methodName = originMethod.getName();
        JavassistUtil.MethodInfor methodInfo = JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
        // Each parameter and return type is handed with the loader to addToClassPathIfNotExist
        // before the wrapper body, which declares a result of the return type and forwards the
        // arguments, is compiled.
        for (String classname : methodInfo.getParamClassList()) {
            JavassistUtil.addToClassPathIfNotExist(classname, loader);
        }
        if (methodInfo.getReturnClassString() != null) {
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
        }
        // fullName and cam are used only for the log line at the end.
        String fullName = methodName + methodInfo.getTrimedMethodSiganiture();
        ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);

        // The copy is taken before the rename, so it keeps the original name, signature and
        // modifiers and becomes the entry point callers reach; the renamed original keeps the real
        // body.
        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);
        String newMethodName = originMethod.getName() + "$sentryProxy";
        originMethod.setName(newMethodName);

        // Public becomes private by swapping the bits, e.g. public final 0x11 minus 0x1 plus 0x2
        // gives 0x12, private final; the isPublic check keeps the subtraction from touching other
        // bits, and non-public methods keep their modifiers.
        int newModifier = originMethod.getModifiers();
        if (Modifier.isPublic(originMethod.getModifiers())) {
            newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
        }
        originMethod.setModifiers(newModifier);

        String collectorName = MemCachedClientCollector.class.getName();
        String statsmap =  MemCachedStatsMap.class.getName();
        StringBuilder body = new StringBuilder();
        body.append("{ ");
        // ifhit is set only after the wrapped call returns, so a call that throws is reported with
        // ifhit false.
        body.append(" boolean ifhit=false;");
        body.append(statsmap+" stats=");
        // stats may be null, in which case the catch and finally blocks skip every callback and
        // the wrapper only forwards the call.
        body.append(collectorName + ".onXMemCachedStart(" + resourceId + ");");
        body.append("long startTime=System.nanoTime();");
        body.append("try{");
        // $$ expands to all the wrapper's arguments, so the renamed method receives them
        // unchanged; each primitive return type needs its own declaration of result.
        if (originMethod.getReturnType() == CtClass.voidType) {
            body.append(newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.intType) {
            body.append(" int result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.booleanType) {
            body.append(" boolean result = " + newMethodName + "($$);");
            // For boolean methods the result itself is the hit flag, e.g. a false from keyExists
            // or add counts as a miss.
            body.append(" ifhit=result;");
        } else if (originMethod.getReturnType() == CtClass.byteType) {
            body.append(" byte result  = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.charType) {
            body.append(" char result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.doubleType) {
            body.append(" double result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.floatType) {
            body.append(" float result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.longType) {
            body.append(" long result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.shortType) {
            body.append(" short result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else {
            body.append(" Object result = " + newMethodName + "($$);");
            // Object results count as a hit only when non-null, e.g. a get that returns null for
            // an absent key is a miss.
            body.append(" if(result!=null){ifhit=true;}");
        }
        if (originMethod.getReturnType() != CtClass.voidType) {
            body.append("return result;");
        }

        body.append("}");
        // The throwable is reported and then rethrown unchanged, so callers see the same exception
        // as without the wrapper.
        body.append("catch(Throwable t){if(stats!=null){" + collectorName + ".onXMemCachedThrowable(t,stats);} throw t;}");
        // finally runs on both return and throw, passing the nanoTime start so the collector can
        // work out the elapsed time.
        body.append("finally{if(stats!=null){"+collectorName+".onXMemCachedFinally(startTime,stats,ifhit);}}");
        body.append("}");
        newMethod.setBody(body.toString());

        // Annotations move from the renamed private method to the wrapper, so code reading them
        // under the original name still finds them and they are not left on both methods.
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  :" + cam.getClassName() + "." + cam.getMethodName());

    }

    /**
     * Same rewrite as addSingleCallInterceptor, except that ids come from the batch aggregator,
     * stats comes from onXMemCachedBatchStart, and the finally callback receives only the start
     * time and stats, with no hit flag.
     */
    private void addBatchInterceptor(CtMethod originMethod, ClassLoader loader, CtClass clazz, String commandName)
            throws CannotCompileException, NotFoundException, ClassNotFoundException {

        Integer resourceId = MemCachedInvokeBatchAggregator.RESOURCE_FACTORY.registerResource(commandName);
        if (resourceId == null) {
            LOG.severe("resource is not enough !");
            return;
        }
        String methodName = originMethod.getName();
        JavassistUtil.MethodInfor methodInfo = JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
        for (String classname : methodInfo.getParamClassList()) {
            JavassistUtil.addToClassPathIfNotExist(classname, loader);
        }
        if (methodInfo.getReturnClassString() != null) {
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
        }
        String fullName = methodName + methodInfo.getTrimedMethodSiganiture();
        ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);

        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);
        String newMethodName = originMethod.getName() + "$sentryProxy";
        originMethod.setName(newMethodName);

        int newModifier = originMethod.getModifiers();
        if (Modifier.isPublic(originMethod.getModifiers())) {
            newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
        }
        originMethod.setModifiers(newModifier);

        String collectorName = MemCachedClientCollector.class.getName();
        // Unlike the single-call path, the batch stats object is a MemCachedStats, not a
        // MemCachedStatsMap.
        String statsmap =  MemCachedStats.class.getName();
        StringBuilder body = new StringBuilder();
        body.append("{ ");
        body.append(statsmap+" stats=");
        body.append(collectorName + ".onXMemCachedBatchStart(" + resourceId + ");");
        body.append("long startTime=System.nanoTime();");
        body.append("try{");
        if (originMethod.getReturnType() == CtClass.voidType) {
            body.append(newMethodName + "($$);");
        } else if (originMethod.getReturnType() == CtClass.intType) {
            body.append(" int result = " + newMethodName + "($$);");
        } else if (originMethod.getReturnType() == CtClass.booleanType) {
            body.append(" boolean result = " + newMethodName + "($$);");
        } else if (originMethod.getReturnType() == CtClass.byteType) {
            body.append(" byte result  = " + newMethodName + "($$);");
        } else if (originMethod.getReturnType() == CtClass.charType) {
            body.append(" char result = " + newMethodName + "($$);");
        } else if (originMethod.getReturnType() == CtClass.doubleType) {
            body.append(" double result = " + newMethodName + "($$);");
        } else if (originMethod.getReturnType() == CtClass.floatType) {
            body.append(" float result = " + newMethodName + "($$);");
        } else if (originMethod.getReturnType() == CtClass.longType) {
            body.append(" long result = " + newMethodName + "($$);");
        } else if (originMethod.getReturnType() == CtClass.shortType) {
            body.append(" short result = " + newMethodName + "($$);");
        } else {
            // Results are returned with no hit check, so a multi-get is timed the same way whether
            // or not it finds any keys.
            body.append(" Object result = " + newMethodName + "($$);");
        }
        if (originMethod.getReturnType() != CtClass.voidType) {
            body.append("return result;");
        }

        body.append("}");
        body.append("catch(Throwable t){if(stats!=null){" + collectorName + ".onXMemCachedBatchThrowable(t,stats);} throw t;}");
        // As in the single-call wrapper, a null stats skips both callbacks and the call is only
        // forwarded.
        body.append("finally{if(stats!=null){"+collectorName+".onXMemCachedBatchFinally(startTime,stats);}}");
        body.append("}");
        newMethod.setBody(body.toString());

        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
        clazz.addMethod(newMethod);
        LOG.info("batch Interceptor added for  :" + cam.getClassName() + "." + cam.getMethodName());

    }

}
