/*
 * Hooks the loading of okhttp3.OkHttpClient to register the OkHttp collector and record the client
 * library version read from the jar's protection domain; the class bytes are returned untouched.
 * Private helpers build the pieces for wrapping the client's event-listener factory: they make
 * OkHttp types resolvable, define wrapper classes inside the target loader, and append constructor
 * code.
 */
package com.netease.sentry.javaagent.collector.plugin.okhttp;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.plugin.okhttp.monitor.OkHttpCollector;
import com.netease.sentry.javaagent.collector.util.CollectionUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.Set;
import java.util.logging.Logger;

public class OkHttpClientTransformer implements NamedTransformer {

    private static final Logger LOGGER = CollectorLogFactory.getLogger(OkHttpClientTransformer.class);

    @Override
    public Set<String> getNames() {
        return CollectionUtil.asSet("okhttp3/OkHttpClient");
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        // Failures are logged and swallowed so the class still loads; the original buffer is
        // returned either way.
        try {
            CollectorsToRegister.register(OkHttpCollector.INSTANCE.getCollectorName());
            OkHttpCollector.OKHTTP_INFO_AGGREGATOR.setOkHttpClientVersion(Util.getJarVersionFromProtectionDomain(protectionDomain));
        } catch (Throwable e) {
            LOGGER.severe("Get okhttp client version failed");
        }
        return classfileBuffer;
    }

    /**
     * Makes EventListener and Call resolvable, ensures both wrapper classes exist in the target
     * loader, then edits the given constructor. The wrappers must be defined first because the
     * inserted code names EventListenerFactoryWrapper.
     */
    private void enhance1(ClassPool classPool, CtConstructor ctConstructor, ClassLoader classLoader)
            throws Exception {
        JavassistUtil.addToClassPathIfNotExist("okhttp3.EventListener", classLoader);
        JavassistUtil.addToClassPathIfNotExist("okhttp3.Call", classLoader);
        tryDefineClass("com.netease.sentry.javaagent.collector.plugin.okhttp.EventListenerFactoryWrapper", classLoader);
        tryDefineClass("com.netease.sentry.javaagent.collector.plugin.okhttp.EventListenerWrap", classLoader);
        // insertAfter runs the code at the end of the constructor, after eventListenerFactory has
        // been assigned, so the wrapper receives the configured factory.
        ctConstructor.insertAfter(wrapEventFactoryCode());
    }

    /**
     * Loads the class if the target loader already sees it. Otherwise it obtains its CtClass,
     * defines it in that loader and loads it again. Any failure along the way is rethrown wrapped
     * in a checked Exception.
     */
    private void tryDefineClass(String clsName, ClassLoader classLoader)
            throws Exception {
        try {
            try {
                classLoader.loadClass(clsName);
            } catch (Throwable e) {
                CtClass cls = JavassistUtil.addToClassPathIfNotExist(clsName, classLoader);
                cls.toClass(classLoader, null);
                classLoader.loadClass(clsName);
            }
        } catch (Throwable e) {
            throw new Exception(e);
        }
    }

    private void enhance(ClassPool classPool, CtConstructor ctConstructor, ClassLoader classLoader)
            throws Exception {
        JavassistUtil.addToClassPathIfNotExist("okhttp3.EventListener", classLoader);
        JavassistUtil.addToClassPathIfNotExist("okhttp3.Call", classLoader);
        CtClass factoryCls = JavassistUtil.addToClassPathIfNotExist("okhttp3.EventListener$Factory", classLoader);

        // Generates a class implementing EventListener$Factory with a public empty constructor and
        // a create method returning null, then defines it in the target loader.
        CtClass factoryWrapClass = classPool.makeClass("com.netease.sentry.javaagent.collector.plugin.okhttp.EventListenerFactoryWrapper1");
        factoryWrapClass.setInterfaces(new CtClass[]{factoryCls});

        CtConstructor ctConst = new CtConstructor(null, factoryWrapClass);
        ctConst.setModifiers(Modifier.PUBLIC);
        ctConst.setBody("{}");
        factoryWrapClass.addConstructor(ctConst);
        CtMethod ctMethod = CtMethod.make("public okhttp3.EventListener create(okhttp3.Call call) {return null;}", factoryWrapClass);
        factoryWrapClass.addMethod(ctMethod);
        factoryWrapClass.toClass(classLoader, null);

        try {
            classLoader.loadClass("com.netease.sentry.javaagent.collector.plugin.okhttp.EventListenerFactoryWrapper1");
        } catch (Throwable t) {

        }
    }

    private String wrapEventFactoryCode() {
        return "this.eventListenerFactory = new com.netease.sentry.javaagent.collector.plugin.okhttp.EventListenerFactoryWrapper(this.eventListenerFactory);";
    }
}
