/*
 * Instruments the low-level Elasticsearch RestClient at the point where each asynchronous request
 * is sent, and starts the per-request timing and statistics there. transform records the client
 * jar's version. enhanceRestClient then adds the esContext field to
 * FailureTrackingResponseListener and tries the performRequestAsync signatures of three 6.x
 * release ranges in turn, stopping at the first that matches. The injected code shares the
 * EsContext in three ways: through the listener's field, which later reports success or failure;
 * through EsHelper.requestParam, which the HttpEntityWrapper and host hooks read; and through the
 * collector calls it makes itself.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch.transformer;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.elasticsearch.ElasticSearchV6Collector;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class RestClientTransformer implements NamedTransformer {
    private static final Logger log = CollectorLogFactory.getLogger(RestClientTransformer.class);
    private static final String restClient = "org/elasticsearch/client/RestClient";

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<>();
        set.add(restClient);
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        final ClassPool pool = ClassPool.getDefault();
        // The class is parsed from the supplied bytes into the default pool even when className
        // does not match; only a match turns it back into bytes.
        final CtClass clazz = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
        // Registration runs on every call to transform, before the name check.
        CollectorsToRegister.register(ElasticSearchV6Collector.instance.getCollectorName());

        if (restClient.equals(className)) {
            // The version comes from the jar behind the class's ProtectionDomain. It is stored
            // before enhancing, so it is recorded even if enhancement later throws.
            ElasticSearchV6Collector.elasticSearchVersionAggregator.setLowClientVersion(Util.getJarVersionFromProtectionDomain(protectionDomain));
            enhanceRestClient(clazz, loader);
            return JavassistUtil.defrostAndToBytes(clazz, ConfigManager.isDumpClass());
        }

        return classfileBuffer;
    }


    void  enhanceRestClient(CtClass clazz,ClassLoader classLoader) throws NotFoundException, CannotCompileException, ClassNotFoundException {
        ClassPool pool = JavassistUtil.getClassPool(classLoader);
        // The listener comes from the pool by name, which also searches the class loader. It is
        // enhanced first so that the injected ".esContext=" assignment compiles against a field
        // that exists.
        CtClass ctClass = pool.get(FailureTrackingResponseTransformer.failureTrackingResponseListener.replace("/", "."));
        FailureTrackingResponseTransformer.enhanceFailureTrackingResponseListener(ctClass, classLoader);
        // Set by the first branch whose signature resolves and compiles. Each later branch then
        // skips, so at most one performRequestAsync overload is enhanced.
        boolean isSuccess = false;


        /**
         * 6.6.0 <= elasticsearch-rest-client <= 6.8.19
         */
        try {
            if (!isSuccess) {
                // Probing NodeTuple first makes this branch fail at once on clients that only have
                // HostTuple. The catch below swallows the failure and the next branch runs.
                JavassistUtil.loadClass("org.elasticsearch.client.RestClient$NodeTuple", classLoader);
                // getDeclaredMethod matches the exact parameter list, so any difference in count
                // or types throws NotFoundException and moves on to the next range.
                CtMethod performRequestAsyncMethod = clazz.getDeclaredMethod("performRequestAsync",
                        new CtClass[]{
                                CtClass.longType,
                                JavassistUtil.loadClass("org.elasticsearch.client.RestClient$NodeTuple", classLoader),
                                JavassistUtil.loadClass("org.apache.http.client.methods.HttpRequestBase", classLoader),
                                JavassistUtil.loadClass("java.util.Set", classLoader),
                                JavassistUtil.loadClass("org.elasticsearch.client.WarningsHandler", classLoader),
                                JavassistUtil.loadClass("org.elasticsearch.client.HttpAsyncResponseConsumerFactory", classLoader),
                                JavassistUtil.loadClass("org.elasticsearch.client.RestClient$FailureTrackingResponseListener", classLoader)
                        });
                // In this seven-parameter overload, $3 is the HttpRequestBase and $7 is the
                // listener, because WarningsHandler sits fifth, ahead of the consumer factory.
                String performRequestAsyncCode = getPerformRequestAsyncCode("$3", "$7");
                Utils.enhanceMethod(clazz, performRequestAsyncMethod, performRequestAsyncCode, true);
                log.info(" success enhance class org/elasticsearch/client/RestClient on version elasticsearch-rest-client-6.6.0 ~ elasticsearch-rest-client-6.8.19 ");

                // Set only after both the enhancement and the log call succeed; an exception
                // anywhere above leaves it false and hands over to the next range.
                isSuccess = true;
            }
        } catch (Exception ignored) {
        }


        /**
         * 6.4.0 <= elasticsearch-rest-client <= 6.5.4
         */
        try {
            if (!isSuccess) {
                JavassistUtil.loadClass("org.elasticsearch.client.RestClient$NodeTuple", classLoader);
                CtMethod performRequestAsyncMethod = clazz.getDeclaredMethod("performRequestAsync",
                        new CtClass[]{
                                CtClass.longType,
                                JavassistUtil.loadClass("org.elasticsearch.client.RestClient$NodeTuple", classLoader),
                                JavassistUtil.loadClass("org.apache.http.client.methods.HttpRequestBase", classLoader),
                                JavassistUtil.loadClass("java.util.Set", classLoader),
                                JavassistUtil.loadClass("org.elasticsearch.client.HttpAsyncResponseConsumerFactory", classLoader),
                                JavassistUtil.loadClass("org.elasticsearch.client.RestClient$FailureTrackingResponseListener", classLoader)
                        });
                // Same as the range above but without WarningsHandler: with six parameters, the
                // listener moves from $7 to $6 while the request stays at $3.
                String performRequestAsyncCode = getPerformRequestAsyncCode("$3", "$6");
                Utils.enhanceMethod(clazz, performRequestAsyncMethod, performRequestAsyncCode, true);
                log.info(" success enhance class org/elasticsearch/client/RestClient on version elasticsearch-rest-client-6.4.0 ~ elasticsearch-rest-client-6.5.4 ");

                isSuccess = true;
            }
        } catch (Exception ignored) {
        }


        /**
         * 6.0.0 <= elasticsearch-rest <= 6.3.2
         */
        try {
            if (!isSuccess) {
                // Older clients pass a HostTuple instead of a NodeTuple; the rest of the
                // six-parameter signature and the $3/$6 positions match the 6.4 to 6.5 branch.
                JavassistUtil.loadClass("org.elasticsearch.client.RestClient$HostTuple", classLoader);
                CtMethod performRequestAsyncMethod = clazz.getDeclaredMethod("performRequestAsync",
                        new CtClass[]{
                                CtClass.longType,
                                JavassistUtil.loadClass("org.elasticsearch.client.RestClient$HostTuple", classLoader),
                                JavassistUtil.loadClass("org.apache.http.client.methods.HttpRequestBase", classLoader),
                                JavassistUtil.loadClass("java.util.Set", classLoader),
                                JavassistUtil.loadClass("org.elasticsearch.client.HttpAsyncResponseConsumerFactory", classLoader),
                                JavassistUtil.loadClass("org.elasticsearch.client.RestClient$FailureTrackingResponseListener", classLoader)
                        });
                String performRequestAsyncCode = getPerformRequestAsyncCode("$3", "$6");
                Utils.enhanceMethod(clazz, performRequestAsyncMethod, performRequestAsyncCode, true);
                log.info(" success enhance class org/elasticsearch/client/RestClient on version elasticsearch-rest-client-6.0.0 ~ elasticsearch-rest-client-6.3.2 ");

                isSuccess = true;
            }
        } catch (Exception e) {
        }


        // No branch matched, so the exception propagates out of transform instead of returning
        // bytes with no request hook.
        if (!isSuccess) {
            throw new RuntimeException("fail enhance class org/elasticsearch/client/RestClient");
        }

        // Removes the enhanced listener copy from the pool once RestClient's code has been
        // compiled against it.
        ctClass.detach();

    }

    /**
     * Builds the code inserted into performRequestAsync; requestParam and listenParam are the $n
     * names of the request and listener parameters.
     */
    private String getPerformRequestAsyncCode(String requestParam, String listenParam) {
        // Reuses a context already in EsHelper.requestParam, or else makes one. It ties the
        // context to the listener and puts it back in the slot before wrapping the entity, because
        // the HttpEntityWrapper constructor reads the slot. The request length is the entity's
        // content length cast to int, and the url is the URI path without its query. A start time
        // that is already set is kept. For example, a POST to /idx/_search?q=x yields path
        // /idx/_search and method POST, which both go to onUrlStart and indexStatsCheck.
        // Exceptions are logged against RestClient and never stop the request.
        return "       try {\n" +
                "            //创建 esContext\n" +
                "            com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext esContext =\n" +
                "                    (com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext)\n" +
                "                            com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.requestParam.get();\n" +
                "            if (esContext == null) {\n" +
                "                esContext = new com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext();\n" +
                "            }\n\n"+
                "            " + listenParam + ".esContext=esContext;\n"+
                "            com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.requestParam.set(esContext);\n"+
                "\n" +
                "           //记录 request body\n" +
                "            if (com.netease.sentry.javaagent.collector.config.ConfigManager.isRequestBodyRecordEnable() \n" +
                "                    && $3 instanceof org.apache.http.client.methods.HttpEntityEnclosingRequestBase) {\n" +
                "                org.apache.http.HttpEntity entity = ((org.apache.http.client.methods.HttpEntityEnclosingRequestBase) $3).getEntity();\n" +
                "                if (entity != null) {\n" +
                "                    org.apache.http.entity.HttpEntityWrapper wrapper = new org.apache.http.entity.HttpEntityWrapper(entity);\n" +
                "                    ((org.apache.http.client.methods.HttpEntityEnclosingRequestBase) $3).setEntity((org.apache.http.HttpEntity) wrapper);\n" +
                "                }\n" +
                "            }\n" +
                "\n" +
                "            String path = " + requestParam + ".getURI().getPath();\n" +
                "            if (" + requestParam + " instanceof org.apache.http.client.methods.HttpEntityEnclosingRequestBase) {\n" +
                "                org.apache.http.HttpEntity entity = ((org.apache.http.client.methods.HttpEntityEnclosingRequestBase) "+requestParam+").getEntity();\n" +
                "                if(entity!=null){\n" +
                "                    esContext.setRequestLength((int)entity.getContentLength());\n" +
                "                }\n" +
                "            }"+
                "           //设置url\n"+
                "           esContext.setUrl(path);\n"+
                "           //设置HttpMethod\n"+
                "           esContext.setMethod(" +requestParam+".getMethod());\n"+
                "            //设置时间\n" +
                "            if (esContext.getStartTime() == 0) {\n" +
                "                esContext.setStartTime(System.nanoTime());\n" +
                "            }\n" +
                "            //采集url数据\n" +
                "            com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsUrlStats esUrlStats =\n" +
                "                    com.netease.sentry.javaagent.collector.plugin.elasticsearch.ElasticSearchV6Collector.onUrlStart(path, "+requestParam+".getMethod());\n" +
                "            esContext.setEsUrlStats(esUrlStats);\n" +
                "            //采集 index 采集器\n" +
                "            com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper\n" +
                "                    .indexStatsCheck(esContext, path,"+requestParam+".getMethod());\n" +
                "        } catch (Exception e) {\n" +
                "            com.netease.sentry.javaagent.collector.util.LogUtil.logByteCodeError(org.elasticsearch.client.RestClient.class, e.getMessage(), e);\n" +
                "        }";
    }

}
