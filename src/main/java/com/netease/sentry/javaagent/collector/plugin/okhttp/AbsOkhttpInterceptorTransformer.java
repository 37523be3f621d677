/*
 * Base for transformers that rewrite an OkHttp interceptor's intercept(Interceptor.Chain) method.
 * transform first makes the Request, HttpUrl and Response classes resolvable from the target
 * loader. It then parses the raw class bytes into a CtClass from the default pool and finds the
 * intercept method. Finally it passes both to the subclass's doEnhance, whose returned bytes
 * become the new class definition.
 */
package com.netease.sentry.javaagent.collector.plugin.okhttp;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.logging.Logger;

public abstract class AbsOkhttpInterceptorTransformer implements NamedTransformer {
    private static final Logger LOGGER = CollectorLogFactory.getLogger(AbsOkhttpInterceptorTransformer.class);

    protected CtMethod getInterceptorMethod(CtClass ctClass, ClassLoader classLoader)
            throws NotFoundException, ClassNotFoundException {
        // The Chain parameter type is resolved through the application's loader so the signature
        // matches; Javassist's getDeclaredMethod throws NotFoundException when no such method is
        // declared.
        return ctClass.getDeclaredMethod("intercept", new CtClass[]{
                JavassistUtil.loadClass("okhttp3.Interceptor$Chain", classLoader)
        });
    }

    protected void loadNecessaryClasses(ClassLoader loader)
            throws NotFoundException, ClassNotFoundException {
        // Must run before parsing and method lookup so the generated code that names these types
        // can be compiled.
        JavassistUtil.loadClasses(loader, "okhttp3.Request", "okhttp3.HttpUrl", "okhttp3.Response");
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        loadNecessaryClasses(loader);
        CtClass ctClass = ClassPool.getDefault().makeClass(new ByteArrayInputStream(classfileBuffer));
        CtMethod interceptor = getInterceptorMethod(ctClass, loader);
        // An overriding getInterceptorMethod may return null, in which case the class bytes go
        // back unchanged.
        if (interceptor == null) {
            LOGGER.severe(getClass().getSimpleName() + ":" + "No intercept method found");
            return classfileBuffer;
        }
        return doEnhance(loader, ctClass, interceptor);
    }

    abstract public byte[] doEnhance(ClassLoader loader, CtClass ctClass, CtMethod interceptorMethod)
            throws Exception;
}
