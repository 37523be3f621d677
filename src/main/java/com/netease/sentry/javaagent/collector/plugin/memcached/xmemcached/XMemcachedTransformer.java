/*
 * Rewrites the xmemcached client class at load time so that its cache calls report timing, hits
 * and failures to MemCachedClientCollector. transform registers the collector and records the jar
 * version, then parses the class bytes with Javassist. It patches sendCommand to publish the
 * target server address through AddressThreadLocal, and wraps every method found in
 * InterceptorMethodsMap via addInterceptor. Each wrapper renames the original to name$sentryProxy,
 * makes a public original private, and adds a copy under the old name whose generated body calls a
 * start hook, then the renamed original, then throwable and finally hooks.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached.xmemcached;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.dt.ActionType;
import com.netease.sentry.javaagent.collector.plugin.dt.MethodItem;
import com.netease.sentry.javaagent.collector.plugin.memcached.AddressThreadLocal;
import com.netease.sentry.javaagent.collector.plugin.memcached.Helper;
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

public class XMemcachedTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(XMemcachedTransformer.class);

    /**
     * Names use the JVM's slash-separated internal form; only this one class is handed to
     * transform. A new set is built on each call.
     */
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("net/rubyeye/xmemcached/XMemcachedClient");
        return set;
    }

    /**
     * Read once at class init. When true, methods whose first parameter is an InetSocketAddress
     * record "host:port" (port 11211 gives "host:11211"); otherwise only the host name is
     * recorded.
     */
    static public boolean isDistinguishPort = ConfigManager.isMemcachedDistinguishPort();

    public static String METHOD_NAME_POP_ONE_SESSION = "popOneSessionToThreadLocal";

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer)
            throws Exception {
        LOG.info("into XMemcachedTransformer transfomer,loader=" + loader);

        // Runs on every transform call, so a class loaded by several class loaders registers the
        // collector each time.
        CollectorsToRegister.register(MemCachedClientCollector.instance.getCollectorName());

        final String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
        MemCachedClientCollector.setXmemcachedVersion(version);

        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        // Builds the CtClass from the bytes being loaded, so the edits apply to exactly this class
        // file rather than to a copy found on the pool's classpath.
        CtClass cc = pool.makeClass(ins);

        // method sendCommand with return Session type
        String sendCommonsignature = "(Lnet/rubyeye/xmemcached/command/Command;)Lcom/google/code/yanf4j/core/Session;";
        // Javassist's getMethod throws NotFoundException when no method matches this exact
        // descriptor, which aborts the whole transform.
        CtMethod sendCommandMethod = cc.getMethod("sendCommand", sendCommonsignature);
        changeSendCommandMethod(sendCommandMethod, loader, cc);

        // OverloadCheckExpressEditor receives the dotted class name, while className arrives
        // slash-separated.
        String rclassName = className.replace("/", ".");

        CtMethod[] methods = cc.getMethods();
        for (CtMethod method : methods) {

            // Tries the JVM signature as a key first and falls back to the plain name. The map
            // shown holds only plain names, so in practice the fallback is what matches. Both
            // branches wrap the method the same way.
            MethodItem item = InterceptorMethodsMap.getMethodItem(method.getSignature());
            if (item == null) {
                item = InterceptorMethodsMap.getMethodItem(method.getName());
                if(item == null){
                    continue;
                }
                addInterceptor(item,method,loader,cc,rclassName);
            }
            else{
                addInterceptor(item,method,loader,cc,rclassName);
            }
        }
        byte[] bb = cc.toBytecode();
        // toBytecode freezes the CtClass; defrost unfreezes it so the pooled instance can be
        // edited again later.
        cc.defrost();
        return bb;
    }

    private void addInterceptor(MethodItem item, CtMethod method, ClassLoader loader, CtClass cc,String rclassName)
            throws CannotCompileException, NotFoundException, ClassNotFoundException {
        OverloadCheckExpressEditor oce = new OverloadCheckExpressEditor(rclassName, method.getName(), method.getSignature());
        method.instrument(oce);
        // The editor is run over the method body; when it reports an overload call, the method is
        // left unwrapped and no resource is registered for it.
        if (oce.isOverrloadCall()) {
            return;
        }
        CtClass[] pctclasses = method.getParameterTypes();

        // Chooses the wrapper from the default type and the first parameter. A single-type item
        // with a Collection first parameter gets the batch wrapper, e.g. get(Collection) becomes
        // GET_MANY. A batch-type item with an InetSocketAddress first parameter gets the single
        // wrapper, e.g. stats(InetSocketAddress) becomes STATS.
        if (item.getDefaultActionType() == ActionType.single) {
            if(pctclasses!=null && pctclasses.length >0 && pctclasses[0].getName().equals("java.util.Collection")){
                addBatchCallInterceptor(method, loader, cc, item.getBatchAction());
            }
            else {
                addSingleCallInterceptor(method, loader, cc, item.getSingleAction());
            }
        }
        else {
            if (pctclasses != null && pctclasses.length > 0 && pctclasses[0].getName().equals("java.net.InetSocketAddress")) {
                addSingleCallInterceptor(method, loader, cc, item.getSingleAction());
            } else {
                addBatchCallInterceptor(method, loader, cc, item.getBatchAction());
            }
        }
    }

    /**
     * insertAfter with false runs only on normal return, with $_ being the returned Session. The
     * parsed host is cached in the session's "s__" attribute, so Helper.parseHost runs once per
     * session. The address is then set on this thread for the hooks of the wrapped call that
     * issued the command.
     */
    private void changeSendCommandMethod(CtMethod originMethod, ClassLoader loader, CtClass clazz)
            throws CannotCompileException {
        String replace = Helper.class.getName() + ".parseHost($_.toString())";
        originMethod
                .insertAfter("{ String address=(String)$_.getAttribute(\"s__\");if(address==null){address="
                        + replace + ";$_.setAttribute(\"s__\",address);}" + AddressThreadLocal.class.getName()
                        + ".setAddress(address);}", false);

        LOG.info("Interceptor added for  sendCommand:" + originMethod.toString());
    }

    private void addSingleCallInterceptor(CtMethod originMethod, ClassLoader loader, CtClass clazz,String commandName)
            throws CannotCompileException, NotFoundException, ClassNotFoundException {

        // Registers the command name with the single-call aggregator. A null id means no id was
        // available; the method is then left unwrapped and still works, just unrecorded.
        Integer resourceId = MemCachedInvokeAggregator.RESOURCE_FACTORY.registerResource(commandName);

        if (resourceId == null) {
            LOG.severe("resource is not enough !");
            return;
        }

        String methodName = originMethod.getName();
        // The parameter and return types are made visible to the pool through the target class
        // loader, so the generated body can be compiled against them.
        JavassistUtil.MethodInfor methodInfo = JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
        for (String classname : methodInfo.getParamClassList()) {
            JavassistUtil.addToClassPathIfNotExist(classname, loader);
        }

        if (methodInfo.getReturnClassString() != null) {
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
        }

        String fullName = methodName + methodInfo.getTrimedMethodSiganiture();
        ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);
        // The copy is taken before the rename, so it keeps the original name, signature and
        // modifiers and becomes the entry point callers reach.
        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);
        // change original name
        String newMethodName = originMethod.getName() + "$sentryProxy";
        originMethod.setName(newMethodName);
        // a public original becomes private
        int newModifier = originMethod.getModifiers();
        if (Modifier.isPublic(originMethod.getModifiers())) {
            newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
        }
        originMethod.setModifiers(newModifier);
        // generate body
        String collectorName = MemCachedClientCollector.class.getName();

        StringBuilder body = new StringBuilder();
        body.append("{ ");
        CtClass[] pctclasses = originMethod.getParameterTypes();
        // For calls aimed at a given server, the wrapper sets the address itself instead of
        // relying on the sendCommand patch.
        if (pctclasses != null && pctclasses.length > 0 && pctclasses[0].getName().equals("java.net.InetSocketAddress")) {
            if (isDistinguishPort) {
                body.append("String address=$1.getHostName()+\":\"+$1.getPort();");
                body.append(AddressThreadLocal.class.getName() + ".setAddress(address);");
            } else {
                body.append(AddressThreadLocal.class.getName() + ".setAddress($1.getHostName());");
            }
        }

        String statsmap = MemCachedStatsMap.class.getName();
        body.append(statsmap + " stats=");
        // Every later hook is guarded by stats!=null, so when the start hook returns null the
        // original still runs, just without recording.
        body.append(collectorName + ".onXMemCachedStart(" + resourceId + ");");
        // Hit rule: void and non-boolean primitive returns count as hits after a normal return; a
        // boolean result is itself the hit flag; an object counts only when non-null, so a get
        // returning null on a miss reports false. A throw leaves it false.
        body.append(" boolean ifhit=false;");
        body.append("long startTime=System.nanoTime();");

        body.append("try{");

        // A typed local is declared per return type because the Javassist compiler needs a
        // concrete type for result; $$ forwards all original arguments unchanged.
        if (originMethod.getReturnType() == CtClass.voidType) {
            body.append(newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.intType) {
            body.append(" int result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.booleanType) {
            body.append(" boolean result = " + newMethodName + "($$);");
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
            body.append(" if(result!=null){ifhit=true;}");
        }
        if (originMethod.getReturnType() != CtClass.voidType) {
            body.append("return result;");
        }
        body.append("}");

        // The Throwable is reported and then rethrown as is, so callers see the same exception as
        // without the wrapper.
        body.append("catch(Throwable t){if(stats!=null){" + collectorName + ".onXMemCachedThrowable(t,stats);} throw t;}");

        // The finally hook runs on both return and throw, receiving the nanoTime start and the hit
        // flag.
        body.append("finally{if(stats!=null){" + collectorName + ".onXMemCachedFinally(startTime,stats,ifhit);}}");

        body.append("}");
        // setBody compiles the assembled source and throws CannotCompileException if any
        // referenced type cannot be resolved.
        newMethod.setBody(body.toString());
        // add adnotation
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());

        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  :" + cam.getClassName() + "." + cam.getMethodName());
    }

    /**
     * Same rename-and-wrap scheme as addSingleCallInterceptor, but it draws ids from the batch
     * aggregator and does not set an address. There is no hit flag, so the finally hook receives
     * only the start time and stats.
     */
    private void addBatchCallInterceptor(CtMethod originMethod, ClassLoader loader, CtClass clazz, String commandName)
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
        // change original name
        String newMethodName = originMethod.getName() + "$sentryProxy";
        originMethod.setName(newMethodName);
        // a public original becomes private
        int newModifier = originMethod.getModifiers();
        if (Modifier.isPublic(originMethod.getModifiers())) {
            newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
        }
        originMethod.setModifiers(newModifier);
        // generate body
        String collectorName = MemCachedClientCollector.class.getName();
        // Batch hooks use MemCachedStats, whereas the single wrapper declares its stats as
        // MemCachedStatsMap.
        String statsmap = MemCachedStats.class.getName();
        StringBuilder body = new StringBuilder();
        body.append("{ ");
        body.append(statsmap + " stats=");
        body.append(collectorName + ".onXMemCachedBatchStart(" + resourceId + ");");
        body.append("long startTime=System.nanoTime();");
        body.append("try{");
        // Unlike the single wrapper, no result type affects the outcome here; the local exists
        // only to be returned.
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
            body.append(" Object result = " + newMethodName + "($$);");
        }
        if (originMethod.getReturnType() != CtClass.voidType) {
            body.append("return result;");
        }
        body.append("}");

        // As in the single wrapper, the Throwable is reported only when the start hook returned
        // stats, and it is always rethrown unchanged.
        body.append("catch(Throwable t){if(stats!=null){" + collectorName + ".onXMemCachedBatchThrowable(t,stats);} throw t;}");

        body.append("finally{if(stats!=null){" + collectorName + ".onXMemCachedBatchFinally(startTime,stats);}}");

        body.append("}");
        newMethod.setBody(body.toString());
        // add adnotation
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        // remove annotation from origin method

        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
        // Added only after its body and annotations are set, alongside the renamed private
        // original that it calls.
        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  :" + cam.getClassName() + "." + cam.getMethodName());
    }
}
