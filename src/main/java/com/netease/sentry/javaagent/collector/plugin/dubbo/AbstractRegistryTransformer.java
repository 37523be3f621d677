package com.netease.sentry.javaagent.collector.plugin.dubbo;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.logging.Logger;

/**
 * Runs getInsertBeforeString() at the start of every constructor body of the registry class, so
 * the code runs once for each registry the application creates.
 */
public abstract class AbstractRegistryTransformer implements NamedTransformer {
    private static final Logger LOG = CollectorLogFactory.getLogger(AbstractRegistryTransformer.class);

    protected abstract String getInsertBeforeString();

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into " + getClass().getSimpleName() + " for " + className);
        ClassPool pool = JavassistUtil.getClassPool(loader);
        CtClass cc = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
        for (CtConstructor constructor : cc.getDeclaredConstructors()) {
            // After the super(...)/this(...) call; the setters are idempotent, so a chained
            // constructor running it twice does no harm.
            constructor.insertBeforeBody(getInsertBeforeString());
        }
        return JavassistUtil.defrostAndToBytes(cc);
    }
}
