/*
 * Rewrites Undertow's ServletDispatchingHandler so that handleRequest(HttpServerExchange) runs
 * inside a proxy reporting each exchange to UrlStatsCollector. The generated entry code reads
 * source-cluster headers, matches the request URI against configured patterns, and starts either
 * pattern-based or plain collection. Throwables from the handler are reported and rethrown, and
 * the exit code reports the URI and the exchange status. Unlike the Resin transformer, it
 * registers the collector and records the jar version without checking for a URL pattern.
 */
package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.MatchResult;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.SystemUtil;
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

public class UndertowUrlInterceptorTransformer implements NamedTransformer {

    private static final Logger LOG = CollectorLogFactory.getLogger(UndertowUrlInterceptorTransformer.class);

    public UndertowUrlInterceptorTransformer() {
        super();
    }

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("io/undertow/servlet/handlers/ServletDispatchingHandler");
        return set;
    }

    @Override
    public byte[] transform(final ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into UndertowUrlInterceptorTransformer, loader:" + loader);
        // Registration happens on every transform of this class, with no check for a configured
        // URL pattern.
        CollectorsToRegister.register(UrlStatsCollector.instance.getCollectorName());
        String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
        UrlStatsCollector.setServerVersion(version);

        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        // handleRequest is matched by its single HttpServerExchange parameter, which is obtained
        // with the application loader.
        CtClass[] param = new CtClass[] { JavassistUtil.addToClassPathIfNotExist("io.undertow.server.HttpServerExchange", loader) };
        CtMethod m = cc.getDeclaredMethod("handleRequest", param);
        if (m != null) {
            addInterceptor(m, cc);
        }
        return JavassistUtil.defrostAndToBytes(cc);
    }

    private void addInterceptor(CtMethod method, CtClass clazz) throws CannotCompileException, NotFoundException {
        final String collectorClassName = UrlStatsCollector.class.getName();
        final String matchResultClassName = MatchResult.class.getName();
        final StringBuilder before = new StringBuilder();
        before.append("{");
        before.append("try{");
        // The caller's cluster and send time come from the -sC and -sT request headers. getFirst
        // gives null when a header is absent, and that null is passed to the collector as is.
        before.append("String srcCluster = $1.getRequestHeaders().getFirst(\"").append("-sC").append("\");");
        before.append("String srcTime = $1.getRequestHeaders().getFirst(\"").append("-sT")
                .append("\");");
        before.append(collectorClassName).append(".setSource(srcCluster);");
        before.append(collectorClassName).append(".setSourceTime(srcTime);");
        // This service's cluster name is added to the -tC response header only when a source
        // cluster header was present.
        before.append("if(srcCluster != null){");
        before.append("io.undertow.util.HttpString targetHeader = new io.undertow.util.HttpString(\"")
                .append("-tC").append("\");");
        before.append("$1.getResponseHeaders().add(targetHeader,\"").append(SystemUtil.getClusterName())
                .append("\");");
        before.append("}");
        // A null result means no pattern covers the URI, and the request takes the plain onStart()
        // branch.
        before.append(matchResultClassName).append(" result = ").append(collectorClassName)
                .append(".onMatch($1.getRequestURI());");
        before.append("if(result != null){");
        before.append("String targetUrl = null;");
        before.append("String reqMethod = $1.getRequestMethod().toString();");
        // A pattern with an action derives the reported URL from the query parameters, otherwise
        // the match's targetUrl is used; both branches report the HTTP method and the matched
        // pattern.
        before.append("if(result.hasAction()){");
        before.append("targetUrl = result.transformQueryParameters($1.getQueryParameters());");
        before.append(collectorClassName)
                .append(".onStart(targetUrl, reqMethod, result.getUrlIncludePattern());");
        before.append("} else {");
        before.append("targetUrl = result.targetUrl;");
        before.append(collectorClassName)
                .append(".onStart(targetUrl, reqMethod, result.getUrlIncludePattern());");
        before.append("}");
        // The trace block is emitted only if tracing is on when the class is transformed, so
        // changing ConfigManager.trace later leaves already rewritten classes as they are.
        if (ConfigManager.trace) {
            // The trace code reads the servlet request as req and the target as targeturl.
            before.append("javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest)((io.undertow.servlet.handlers.ServletRequestContext)$1.getAttachment(io.undertow.servlet.handlers.ServletRequestContext.ATTACHMENT_KEY)).getServletRequest();");
            before.append("String targeturl = targetUrl;");
            before.append(Helper.getTraceInterceptCode());
        }
        before.append(collectorClassName).append(".onStartCollectNativeUrlInfo($1.getRequestURI());");
        before.append("} else { ");
        before.append(collectorClassName).append(".onStart();");
        before.append("}");
        // Any failure in the entry code, such as a missing ServletRequestContext attachment, is
        // swallowed so that collection errors cannot stop the request.
        before.append("}catch(Throwable ignored){}");
        before.append("}");

        String catchThrowable = "{" + collectorClassName + ".onThrowable($e); throw $e;}";
        // The status is read from the exchange in the finally block, so it reflects what the
        // handler set, including when it threw.
        String doFinally = "{" + collectorClassName + ".onFinally($1.getRequestURI(), $1.getStatusCode());"
                + (ConfigManager.trace ? TraceEnhance.releaseAndCleanResource : "") + "}";

        JavassistUtil.createProxyMethod(method, clazz, before.toString(), catchThrowable, doFinally);
        LOG.info("add interceptor for undertow container successfully");
    }
}
