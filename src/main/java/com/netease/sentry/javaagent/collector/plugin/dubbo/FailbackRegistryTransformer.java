package com.netease.sentry.javaagent.collector.plugin.dubbo;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.SystemUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Adds this application's cluster name as the parameter Const.SENTRY_TARGET_CLUSTER_NAME to every
 * provider URL passing FailbackRegistry.register(URL), the common path of all Dubbo registries, so
 * that consumers read it from their invoker's URL. unregister(URL) gets the same change, so that
 * it still finds the registered URL; a URL that already carries the parameter keeps it.
 */
public class FailbackRegistryTransformer implements NamedTransformer {
    private static final Logger LOG = CollectorLogFactory.getLogger(FailbackRegistryTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<>();
        set.add("com/alibaba/dubbo/registry/support/FailbackRegistry");
        set.add("org/apache/dubbo/registry/support/FailbackRegistry");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into FailbackRegistryTransformer for " + className);
        String urlClass;
        switch (DubboTransformerUtil.getPublisher(className)) {
            case ALIBABA:
                urlClass = "com.alibaba.dubbo.common.URL";
                break;
            case APACHE:
                urlClass = "org.apache.dubbo.common.URL";
                break;
            default:
                throw new IllegalArgumentException("unknown dubbo : " + className);
        }
        ClassPool pool = JavassistUtil.getClassPool(loader);
        CtClass cc = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
        CtClass[] params = new CtClass[] { JavassistUtil.addToClassPathIfNotExist(urlClass, loader) };
        // Consumer URLs (protocol "consumer") are registered unchanged.
        String addCluster = "{ if ($1 != null && !\"consumer\".equals($1.getProtocol())) { $1 = $1.addParameterIfAbsent(\""
                + Const.SENTRY_TARGET_CLUSTER_NAME + "\", " + SystemUtil.class.getName() + ".getClusterName()); } }";
        cc.getDeclaredMethod("register", params).insertBefore(addCluster);
        cc.getDeclaredMethod("unregister", params).insertBefore(addCluster);
        return JavassistUtil.defrostAndToBytes(cc);
    }
}
