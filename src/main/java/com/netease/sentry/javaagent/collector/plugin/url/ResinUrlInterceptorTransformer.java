/*
 * Rewrites Resin's WebAppFilterChain bytecode as it loads so that doFilter(ServletRequest,
 * ServletResponse) runs inside a proxy reporting each request to UrlStatsCollector: generated
 * entry code runs first, onThrowable runs on any throwable before it is rethrown, and onFinally
 * runs with the request URI and response status on exit. transform parses the bytes with
 * Javassist, resolves the servlet types through the application loader and passes the method to
 * addInterceptor. addInterceptor tries the Resin 3 body and falls back to the Resin 4 body,
 * because the two versions expose URI and status through different implementation classes. When a
 * URL pattern is configured, transform also registers the collector and records the server jar
 * version.
 */
package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.UrlPattern;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.trace.enhance.TraceEnhance;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class ResinUrlInterceptorTransformer implements NamedTransformer{

    private static Logger LOG = CollectorLogFactory.getLogger(ResinUrlInterceptorTransformer.class);

    public ResinUrlInterceptorTransformer() {
    }

    @Override
    public Set<String> getNames() {
        // The name is in slash form, the form class names take in the JVM's transform callback.
        Set<String> set = new HashSet<String>();
        set.add("com/caucho/server/webapp/WebAppFilterChain");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into ResinUrlInterceptorTransformer,loader:" + loader.getClass().getName());

        UrlPattern pattern = ConfigManager.getUrlPattern();
        // Registration and version recording depend on a configured URL pattern, but the bytecode
        // is rewritten either way.
        if (pattern != null) {
            CollectorsToRegister.register(UrlStatsCollector.instance.getCollectorName());
            String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
            UrlStatsCollector.setServerVersion(version);
        }

        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        // Both parameter types are obtained with the application loader, and getDeclaredMethod
        // matches doFilter only by this exact two-argument signature.
        CtClass[] param = new CtClass[] { JavassistUtil.addToClassPathIfNotExist("javax.servlet.ServletRequest", loader),
                JavassistUtil.addToClassPathIfNotExist("javax.servlet.ServletResponse", loader) };
        CtMethod m = cc.getDeclaredMethod("doFilter", param);
        if (m != null) {
            // The injected code casts to the HTTP servlet types, so these are also looked up with
            // the application loader before the proxy is compiled.
            JavassistUtil.addToClassPathIfNotExist("javax.servlet.http.HttpServletRequest", loader);
            JavassistUtil.addToClassPathIfNotExist("javax.servlet.http.HttpServletResponse", loader);
            addInterceptor(m, cc);
        }
        return JavassistUtil.defrostAndToBytes(cc, true);
    }

    /**
     * 先按Resin3注入拦截器，失败后再按Resin4注入
     */
    private void addInterceptor(CtMethod method, CtClass clazz) throws Exception {
        // If the Resin 3 attempt succeeds, Resin 4 is never tried. If it fails, e ends up null
        // when Resin 4 succeeds, so nothing is thrown, or holds the Resin 4 exception, so the
        // caller sees that one and not the Resin 3 one.
        try {
            // Resin3
            addInterceptorForResin3(method, clazz);
        } catch (Exception ex) {
            Exception e = ex;
            try {
                // Resin4
                addInterceptorForResin4(method, clazz);
                e = null;
            } catch (Exception e1) {
                e = e1;
            }
            if (e != null)
                throw e;
        }
    }

    /**
     * 针对Resin3的拦截器
     */
    private void addInterceptorForResin3(CtMethod method, CtClass clazz)
            throws CannotCompileException, NotFoundException, ClassNotFoundException {
        // Throws on Resin 4 before the method is changed, so the Resin 4 attempt starts clean.
        clazz.getClassPool().get("com.caucho.server.connection.AbstractHttpResponse");
        // In Javassist source $1 is the request and $2 the response, so the response is cast to
        // the HTTP type the entry code needs.
        String before = Helper.generateBeforeCode("$1", "((javax.servlet.http.HttpServletResponse)$2)");
        String collectorClassName = UrlStatsCollector.class.getName();
        // $e is the caught throwable; it is rethrown after recording so callers of doFilter still
        // see the original failure.
        String catchthrwoable = "{ " + collectorClassName + ".onThrowable($e); throw $e; }";
        StringBuilder after = new StringBuilder();
        // Resin 3 implementation classes supply the URI and, through getStatusCode(), the status.
        after.append(
                "{ com.caucho.server.connection.AbstractHttpResponse res = (com.caucho.server.connection.AbstractHttpResponse)$2;");
        after.append(
                " com.caucho.server.connection.AbstractHttpRequest req = (com.caucho.server.connection.AbstractHttpRequest)$1;");
        after.append(collectorClassName).append(".onFinally(req.getRequestURI(), res.getStatusCode());");
        // With tracing on, the trace cleanup code runs in the same finally block after onFinally.
        after.append(ConfigManager.trace ? TraceEnhance.releaseAndCleanResource + " }" : " }");
        String finallydo = after.toString();
        // The entry, catch and finally source strings are handed over together, so all three are
        // compiled against this method's parameters.
        JavassistUtil.createProxyMethod(method, clazz, before, catchthrwoable, finallydo);
        LOG.info("added  interceptor for Resin3 container sucessfully!");
    }

    /**
     * 针对Resin4的拦截器
     */
    private void addInterceptorForResin4(CtMethod method, CtClass clazz)
            throws CannotCompileException, NotFoundException, ClassNotFoundException {
        // Same entry and catch code as Resin 3; only the implementation classes differ, and the
        // status comes from getStatus().
        String before = Helper.generateBeforeCode("$1", "((javax.servlet.http.HttpServletResponse)$2)");
        String collectorClassName = UrlStatsCollector.class.getName();
        String catchthrwoable = "{ " + collectorClassName + ".onThrowable($e); throw $e; }";
        StringBuilder after = new StringBuilder();
        after.append(
                "{ com.caucho.server.http.HttpServletResponseImpl res = (com.caucho.server.http.HttpServletResponseImpl)$2;");
        after.append(
                " com.caucho.server.http.HttpServletRequestImpl req = (com.caucho.server.http.HttpServletRequestImpl)$1;");
        after.append(collectorClassName).append(".onFinally(req.getRequestURI(), res.getStatus());");
        after.append(ConfigManager.trace ? TraceEnhance.releaseAndCleanResource + " }" : " }");
        String finallydo = after.toString();
        JavassistUtil.createProxyMethod(method, clazz, before, catchthrwoable, finallydo);
        LOG.info("added  interceptor for Resin4 container sucessfully!");
    }
}
