/*
 * Rewrites the REST client's FailureTrackingResponseListener so that every listener carries a
 * per-request EsContext and reports how the request ended to ElasticSearchV6Collector. transform
 * edits only the class whose internal name matches the listener; any other name gets its bytes
 * back unchanged. Code injected into RestClient.performRequestAsync fills the field added here.
 * RestClientTransformer and NodeTransformer also call enhanceFailureTrackingResponseListener
 * directly, on a copy of the listener taken from a Javassist class pool.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch.transformer;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.elasticsearch.ElasticSearchV6Collector;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

public class FailureTrackingResponseTransformer implements NamedTransformer {
    /**
     * Slash-separated internal name, as passed to transform; the other transformers replace the
     * slashes with dots to look the class up in a pool.
     */
    final static String failureTrackingResponseListener = "org/elasticsearch/client/RestClient$FailureTrackingResponseListener";

    @Override
    public Set<String> getNames() {
        Set<String> names = new HashSet<>();
        names.add(failureTrackingResponseListener);
        return names;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        final ClassPool pool = ClassPool.getDefault();
        // The class is parsed from the incoming bytes rather than looked up by name, so the edit
        // applies to the exact class file being loaded.
        final CtClass clazz = pool.makeClass(new ByteArrayInputStream(classfileBuffer));

        CollectorsToRegister.register(ElasticSearchV6Collector.instance.getCollectorName());

        if (failureTrackingResponseListener.equals(className)) {
            enhanceFailureTrackingResponseListener(clazz, loader);
            return JavassistUtil.defrostAndToBytes(clazz, ConfigManager.isDumpClass());
        }

        return classfileBuffer;
    }

    static void enhanceFailureTrackingResponseListener(CtClass clazz, ClassLoader classLoader)
            throws CannotCompileException, NotFoundException, ClassNotFoundException {
        //定义properties
        clazz.setModifiers(clazz.getModifiers() + Modifier.PUBLIC);
        // The field is public, and the class is made public, so that code compiled into RestClient
        // can assign listener.esContext. The initializer means a listener never starts with a null
        // context, even when no hook assigns one.
        String esContextField = " public volatile com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext esContext=\n" +
                "                new com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext();";
        CtField newCtField = CtField.make(esContextField, clazz);
        clazz.addField(newCtField);

        //增强onSuccess方法

        CtMethod onSuccessMethod = clazz.getDeclaredMethod("onSuccess",
                new CtClass[]{JavassistUtil.loadClass("org.elasticsearch.client.Response", classLoader)});
        // $1 is the Response. Its entity length is a long cast to int, so an unknown length of -1
        // is stored as -1. Any exception is logged instead of escaping into the client's success
        // path.
        String onSuccessCode = "            try {\n" +
                "               if($1.getEntity()!=null){\n" +
                "                   esContext.setResResultLength((int) $1.getEntity().getContentLength());\n" +
                "               }\n" +
                "                com.netease.sentry.javaagent.collector.plugin.elasticsearch.ElasticSearchV6Collector\n" +
                "                        .onSuccessElasticSearch(esContext);\n" +
                "            } catch (Exception e) {\n" +
                "                com.netease.sentry.javaagent.collector.util.LogUtil\n" +
                "                        .logByteCodeError(org.elasticsearch.client.RestClient.FailureTrackingResponseListener.class, e.getMessage(), e);\n" +
                "            }\n";
        Utils.enhanceMethod(clazz, onSuccessMethod,onSuccessCode,true);


        //增强trackFailure方法
        CtMethod trackFailureMethod = clazz.getDeclaredMethod("trackFailure",
                new CtClass[]{JavassistUtil.loadClass(Exception.class.getName(),classLoader)});
        // $1 is the Exception passed to trackFailure; it goes to the collector together with the
        // same context that onSuccess would have used.
        String trackFailureMethodCode="  com.netease.sentry.javaagent.collector.plugin.elasticsearch.ElasticSearchV6Collector\n" +
                "                    .onFailElasticSearch(esContext, $1);";
        Utils.enhanceMethod(clazz,trackFailureMethod,trackFailureMethodCode,true);


    }
}
