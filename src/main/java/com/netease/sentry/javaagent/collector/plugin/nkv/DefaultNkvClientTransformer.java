/*
 * Rewrites the nkv DefaultNkvClient class as it loads so that listed client calls are timed and
 * reported to NkvClientCollector. transform registers the collector, records the client jar
 * version, parses the class bytes with Javassist and looks at each declared method whose name is
 * in Config's single or batch set. It renames that original to name$sentryProxy, makes it private,
 * and adds a public copy under the old name whose generated body calls the renamed method between
 * start, error and finally hooks. The two interceptor builders differ only in the action map,
 * stats type and hook names they use.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.plugin.method.ClassAndMethod;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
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

public class DefaultNkvClientTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(DefaultNkvClientTransformer.class);

    /**
     * Internal slash-separated class name; only this one class is transformed.
     */
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("com/netease/backend/nkv/client/impl/DefaultNkvClient");
        return set;
    }

    /**
     * Collector registration and the version are set before parsing, so they have already happened
     * even if instrumentation later throws.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into DefaultNkvClientTransformer transfomer,loader=" + loader);
        CollectorsToRegister.register( NkvClientCollector.instance.getCollectorName());
        String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
        NkvClientCollector.setNkvClientVersion(version);
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        // makeClass parses the incoming bytes, so edits apply to the bytes being loaded rather
        // than to a class file found on the pool's class path.
        CtClass cc = pool.makeClass(ins);
        //every configured single or batch call method gets an interceptor
        CtMethod[] methods = cc.getDeclaredMethods();
        for (CtMethod method : methods) {
            String mname = method.getName();
            if (Config.isSingleCallMethod(mname)) {
                addSingleCallInterceptor(method, loader,cc);
            } else if (Config.isBatchCallMethod(mname)) {
               addBatchCallInterceptor(method,loader,cc);
            }
        }
        // toBytecode freezes the CtClass; defrost lets it be modified again if the pool is asked
        // for it later.
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }

    /**
     * Wraps one single-call method in place; on any skip or a full action map the method is left
     * untouched.
     */
    private void addSingleCallInterceptor(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        int mod = originMethod.getModifiers();
        // Abstract and native methods have no body to rename and call, and non-public or static
        // ones are left alone; these checks come before registration so skipped methods use no
        // action id.
        if (Modifier.isAbstract(mod) || Modifier.isNative(mod)) {
            return;
        }
        if (!Modifier.isPublic(mod)) {
            return;
        }
        if (Modifier.isStatic(mod))
            return;

        int actionId = Helper.NKV_SINGLE_ACTION_MAP.registerResource(originMethod.getName());
        // A negative id means NKV_SINGLE_ACTION_MAP is full; returning here, before any rename,
        // keeps the class unchanged for this method.
        if(actionId <0) {
            LOG.severe("NKV_SINGLE_ACTION_MAP resources is not enough!");
            return;
        }

        String methodName = originMethod.getName();

        JavassistUtil.MethodInfor methodInfo = JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
        // Class names from the signature's parameters and return type are passed with the target
        // loader to addToClassPathIfNotExist before the body below is compiled against them.
        for (String classname : methodInfo.getParamClassList()) {
            JavassistUtil.addToClassPathIfNotExist(classname, loader);
        }
        if (methodInfo.getReturnClassString() != null) {
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(), loader);
        }
        // Method name plus trimmed signature, used only in the log line at the end.
        String fullName = methodName + methodInfo.getTrimedMethodSiganiture();
        ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);
        // Copied before the rename, so the copy keeps the original name, modifiers and signature
        // and becomes the public entry point callers already link to.
        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);
        String newMethodName = originMethod.getName()+ "$sentryProxy";
        originMethod.setName(newMethodName);
        int newModifier=originMethod.getModifiers();
        // Turns public into private by flag arithmetic: public final is 0x11, and 0x11 - 0x1 + 0x2
        // = 0x12, which is private final. The public check above means this branch is always taken
        // here.
        if(Modifier.isPublic(originMethod.getModifiers())){
            newModifier=originMethod.getModifiers()-Modifier.PUBLIC+Modifier.PRIVATE;
        }
        originMethod.setModifiers(newModifier);

        String collectorName=NkvClientCollector.class.getName();
        StringBuilder body=new StringBuilder();
        body.append("{ ");
        // Locals are declared before try so catch and finally can read them; startTime stays 0
        // only when stats is null, and then finally skips timing.
        body.append("long startTime=0;");
        body.append("boolean hits=false;");
        body.append("Object noneHitKey=null;");


        String statsName=NkvStatsMap.class.getName();
        body.append(statsName + " stats=");
        // onStart gets the action's stats; a null result makes the wrapper a plain pass-through.
        body.append(collectorName + ".onStart("+actionId+");");
        body.append("if(stats!=null){");
        body.append("startTime=System.nanoTime();");
        body.append("}");
        body.append("try{");
        // The result local takes the original's exact return type so the wrapper can return it;
        // void calls store nothing. $$ forwards all of the wrapper's arguments.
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
            // Any other return type is held as the nkv Result: an OK code counts as a hit, and any
            // other code records the call's second argument ($2) as the missed key.
            body.append(" com.netease.backend.nkv.client.Result result = " + newMethodName + "($$);");
            //这里有个问题,假如nkv接口的返回值类型是Result，但是nkv实现时不小心返回了null怎么sentry处理?
            //运行时nkv会npe吧，sentry不用管。
            body.append("if(result.getCode()==com.netease.backend.nkv.client.Result.ResultCode.OK){hits=true;}else{");
            body.append("noneHitKey=$2;");
            body.append("}");
        }
        if (originMethod.getReturnType() != CtClass.voidType) {
            body.append("return result;");
        }
        body.append("}");
        // Throwables are reported and then rethrown, so callers see the same exception; finally
        // still runs after both the return and the rethrow.
        body.append("catch(Throwable t){if(stats!=null){" + collectorName + ".onThrowable(t,stats);} throw t;}");
        body.append("finally{if(stats!=null){");
        body.append("long endTime=System.nanoTime();");
        // Elapsed nanoseconds, e.g. start 1,000,000 and end 3,500,000 give 2,500,000, passed on
        // with the hit flag and missed key.
        body.append("long timeUsed=endTime-startTime;");
        body.append(collectorName).append(".onFinally(timeUsed,stats,hits,noneHitKey);");
        body.append("}");
        body.append("}");
        body.append("}");


        newMethod.setBody(body.toString());
        //注解转移
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        // Annotations were copied to the public copy just above; stripping them from the private
        // original leaves them only on the method callers invoke.
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
        // The class now holds both the private renamed original and this public wrapper under the
        // old name.
        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  :" + cam.getClassName() + "." + cam.getMethodName());
    }



    /**
     * Same rewrite as the single-call builder, but ids come from NKV_BATCH_ACTION_MAP, stats are
     * NkvStats, and the hooks are onBatchStart, onBatchThrowable and onBatchFinally.
     */
    private void addBatchCallInterceptor(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        int mod = originMethod.getModifiers();
        if (Modifier.isAbstract(mod) || Modifier.isNative(mod)) {
            return;
        }
        if (!Modifier.isPublic(mod)) {
            return;
        }
        if (Modifier.isStatic(mod))
            return;

        int actionId = Helper.NKV_BATCH_ACTION_MAP.registerResource(originMethod.getName());
        // A negative id means the batch action map is full; the method stays unwrapped.
        if(actionId <0) {
            LOG.severe("NKV_BATCH_ACTION_MAP resources is not enough!");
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
        String newMethodName = originMethod.getName()+ "$sentryProxy";
        originMethod.setName(newMethodName);
        int newModifier=originMethod.getModifiers();
        if(Modifier.isPublic(originMethod.getModifiers())){
            newModifier=originMethod.getModifiers()-Modifier.PUBLIC+Modifier.PRIVATE;
        }
        originMethod.setModifiers(newModifier);

        String collectorName=NkvClientCollector.class.getName();
        StringBuilder body=new StringBuilder();
        body.append("{ ");
        body.append("long startTime=0;");
        body.append("boolean hits=false;");
        body.append("Object noneHitKey=null;");


        // The stats local's type must match the return type of NkvClientCollector.onBatchStart for
        // the body to compile.
        String statsName= NkvStats.class.getName();
        body.append(statsName + " stats=");
        body.append(collectorName + ".onBatchStart("+actionId+");");
        body.append("if(stats!=null){");
        body.append("startTime=System.nanoTime();");
        body.append("}");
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
            // As in the single-call path, a non-OK Result records the second argument as the
            // missed key.
            body.append(" com.netease.backend.nkv.client.Result result = " + newMethodName + "($$);");
            //这里有个问题,假如nkv接口的返回值类型是Result，但是nkv实现时不小心返回了null怎么sentry处理?
            //运行时nkv会npe吧，sentry不用管。
            body.append("if(result.getCode()==com.netease.backend.nkv.client.Result.ResultCode.OK){hits=true;}else{");
            body.append("noneHitKey=$2;");
            body.append("}");
        }
        if (originMethod.getReturnType() != CtClass.voidType) {
            body.append("return result;");
        }
        body.append("}");
        body.append("catch(Throwable t){if(stats!=null){" + collectorName + ".onBatchThrowable(t,stats);} throw t;}");
        body.append("finally{if(stats!=null){");
        body.append("long endTime=System.nanoTime();");
        body.append("long timeUsed=endTime-startTime;");
        body.append(collectorName).append(".onBatchFinally(timeUsed,stats,hits,noneHitKey);");
        body.append("}");
        body.append("}");
        body.append("}");


        newMethod.setBody(body.toString());
        //注解转移
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());
        clazz.addMethod(newMethod);
        LOG.info("Interceptor added for  :" + cam.getClassName() + "." + cam.getMethodName());
    }



}
