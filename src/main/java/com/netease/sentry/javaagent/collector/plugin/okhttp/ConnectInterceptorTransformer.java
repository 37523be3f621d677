/*
 * Instruments okhttp3's ConnectInterceptor so each intercepted call is reported to
 * OkHttpCollector. The generated body records the start with host, URL and method, then calls the
 * original intercept. It reads the -tC response header as the target and reports any status code
 * outside 200-299. It finishes with onComplete, passing null on success or the thrown error, which
 * is then rethrown.
 */
package com.netease.sentry.javaagent.collector.plugin.okhttp;

import com.netease.sentry.javaagent.collector.plugin.okhttp.monitor.OkHttpCollector;
import com.netease.sentry.javaagent.collector.util.CodeBuilder;
import com.netease.sentry.javaagent.collector.util.CollectionUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.util.Set;

public class ConnectInterceptorTransformer extends AbsOkhttpInterceptorTransformer {

    @Override
    public Set<String> getNames() {
        return CollectionUtil.asSet("okhttp3/internal/connection/ConnectInterceptor");
    }

    @Override
    public byte[] doEnhance(ClassLoader loader, CtClass interceptorCls, CtMethod interceptorMethod) throws Exception {
        // $1 is the Chain argument. Start reporting and status checking sit in their own try
        // blocks, so only the proxied call's exception reaches the outer catch and is passed to
        // onComplete before being rethrown.
        String body = CodeBuilder.builder()
                ._try()
                    .line("okhttp3.Request request = $1.request();")
                    .line("okhttp3.HttpUrl url = request.url();")
                    ._if("url != null")
                        .callStatic(OkHttpCollector.class, "onStart", "url.host()", "url.url() == null ? \"\" : url.url().toString()", "request.method()")
                    ._endIf()
                ._catchBlock()
                ._try()
                    .line("okhttp3.Response result = " + JavassistUtil.codeCallProxyActualMethod(interceptorMethod))
                    .line("String target = \"-tC\";")
                    .line("String targetCluster = result.header(target);")
                    .callStatic(OkHttpCollector.class, "setTarget", "targetCluster")
                    ._try()
                        .line("int code = result.code();")
                        ._if("code < 200 || code > 299")
                            .callStatic(OkHttpCollector.class, "onNot2XXStatusCode", "$1.request().url() == null ? \"NO URL\" : $1.request().url().toString()", "code")
                        ._endIf()
                    ._catchBlock()
                    .callStatic(OkHttpCollector.class, "onComplete", "null")
                    .line("return result;")
                    ._catch(Throwable.class, "e")
                    .callStatic(OkHttpCollector.class, "onComplete", "e")
                    .line("throw e;")
                    ._endCatch()
                .buildBlock();
        // The generated body becomes the new intercept, and the original logic is reached through
        // the call built by codeCallProxyActualMethod.
        JavassistUtil.createProxyMethodV1WithBody(interceptorMethod, interceptorCls, body);
        return JavassistUtil.defrostAndToBytes(interceptorCls, true);
    }
}
