package com.netease.sentry.javaagent.collector.plugin.method;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NoneNamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.JavaMethodPattern;
import com.netease.sentry.javaagent.collector.config.JavaMethodPatternItem;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.MethodUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.AccessFlag;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.logging.Logger;

/**
 * Times the application methods selected by the java method pattern: each public, non-static
 * method with a body is renamed to name$sentryProxy and replaced by a wrapper that reports to
 * JavaMethodCollector under its ClassAndMethod.
 */
public class MethodTransformer implements NoneNamedTransformer {
    private static Logger LOG = CollectorLogFactory.getLogger(MethodTransformer.class);

    private static final String AGENT_PACKAGE = "com/netease/sentry/javaagent/";

    /**
     * The collector is announced with the first heartbeat, so calls are timed from the start: the
     * woven code records only while the collector is enabled.
     */
    public MethodTransformer() {
        if (ConfigManager.getJavaMethodPattern() != null) {
            CollectorsToRegister.register(JavaMethodCollector.collectorName);
        }
    }

    /**
     * Returns the first pattern item whose class expression matches, or null. The agent's own
     * classes are never matched, since the wrapper calls them.
     */
    @Override
    public Object classNameMatch(String className) {
        JavaMethodPattern pattern = ConfigManager.getJavaMethodPattern();
        if (pattern == null || className.startsWith(AGENT_PACKAGE)) {
            return null;
        }
        return pattern.classNameMatch(className);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer, Object matchResult) throws Exception {
        JavaMethodPatternItem item = (JavaMethodPatternItem) matchResult;
        ClassPool pool = JavassistUtil.getClassPool(loader);
        CtClass cc = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
        if (cc.isInterface()) {
            return classfileBuffer;
        }
        boolean changed = false;
        for (CtMethod method : cc.getDeclaredMethods()) {
            if (item.methodMatch(method.getName()) && addInterceptor(method, loader, cc)) {
                changed = true;
            }
        }
        if (!changed) {
            return classfileBuffer;
        }
        return JavassistUtil.defrostAndToBytes(cc, ConfigManager.isDumpClass());
    }

    /**
     * Skips what MethodUtil.createProxyMethod would skip, and bridge methods (their target is
     * timed already), before a resource id is spent on the method.
     */
    private boolean addInterceptor(CtMethod method, ClassLoader loader, CtClass clazz) throws Exception {
        int mod = method.getModifiers();
        if (Modifier.isAbstract(mod) || Modifier.isNative(mod) || Modifier.isStatic(mod) || !Modifier.isPublic(mod)
                || (method.getMethodInfo().getAccessFlags() & AccessFlag.BRIDGE) != 0) {
            return false;
        }
        String fullName = method.getName() + JavassistUtil.getMethdParameterInfo(method.getSignature()).getTrimedMethodSiganiture();
        Integer id = JavaMethodAggregator.RESOURCE_FACTORY.registerResource(new ClassAndMethod(clazz.getName(), fullName));
        // When the factory is full the method is left as it is.
        if (id == null) {
            LOG.severe("java method resources are not enough, skip " + clazz.getName() + "." + fullName);
            return false;
        }
        String collectorClassName = JavaMethodCollector.class.getName();
        String proxyName = method.getName() + "$sentryProxy";
        StringBuilder body = new StringBuilder();
        body.append("{");
        body.append(MethodStatsVo.class.getName()).append(" stats=null;");
        body.append("if(").append(collectorClassName).append(".isEnabled()){stats=").append(collectorClassName).append(".onStart(").append(id).append(");}");
        body.append("long startTime=System.nanoTime();");
        body.append("try{");
        if (method.getReturnType() == CtClass.voidType) {
            body.append(proxyName).append("($$);");
        } else {
            body.append("return ").append(proxyName).append("($$);");
        }
        body.append("}catch(Throwable t){if(stats!=null){stats.onThrowable(t);} throw t;}");
        body.append("finally{if(stats!=null){stats.onFinally(System.nanoTime()-startTime);}}");
        body.append("}");
        MethodUtil.createProxyMethod(method, loader, clazz, body.toString());
        return true;
    }
}
