/*
 * Fills in the target address of an Elasticsearch request from the host lookup that follows it.
 * HttpHost and the REST client's Node each get a private initEsContext$Sentry method built from
 * one shared snippet. HttpHost runs it on the value that toHostString returns, and Node runs it on
 * each getHost call. The snippet consumes the EsContext that RestClient's injected code left in
 * EsHelper.requestParam.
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
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

public class NodeTransformer implements NamedTransformer {
    private static final String node = "org/elasticsearch/client/Node";
    private static final String httpHost="org/apache/http/HttpHost";

    @Override
    public Set<String> getNames() {
        Set<String> set=new HashSet<>();
        set.add(node);
        set.add(httpHost);
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        final ClassPool pool = ClassPool.getDefault();
        final CtClass clazz = pool.makeClass(new ByteArrayInputStream(classfileBuffer));

        // HttpHost is enhanced without registering the collector; registration is left to the Node
        // branch.
        if(httpHost.equals(className)){
            enhanceHttpHost(clazz, loader);
            return JavassistUtil.defrostAndToBytes(clazz,ConfigManager.isDumpClass());
        }

        if(node.equals(className)){
            // Here only: every HttpClient program loads HttpHost, with or without Elasticsearch.
            CollectorsToRegister.register(ElasticSearchV6Collector.instance.getCollectorName());
            enhanceNode(clazz,loader);
            return JavassistUtil.defrostAndToBytes(clazz,ConfigManager.isDumpClass());
        }

        return classfileBuffer;
    }

    private void enhanceHttpHost(CtClass clazz, ClassLoader classLoader )throws NotFoundException, CannotCompileException, ClassNotFoundException {
        // The helper takes Object so it can receive toHostString's return value as it is. The
        // snippet casts it with (String)result, and a null result leaves the address unset.
        String initEsContextMethod = "private void initEsContext$Sentry(Object result) {\n" +
                getInitEsContextGetHostCode("(String)result") +
                "    }";
        clazz.addMethod(CtMethod.make(initEsContextMethod, clazz));

        CtMethod toHostString = clazz.getDeclaredMethod("toHostString");
        // Of the four code pieces passed, only the second is non-empty, and it refers to result,
        // the value toHostString produced.
        Utils.enhanceAroundMethod(clazz,toHostString,"","initEsContext$Sentry(result);","","");

    }

    private void enhanceNode(CtClass clazz, ClassLoader classLoader) throws NotFoundException, CannotCompileException, ClassNotFoundException {
        CtClass ctClass = JavassistUtil.loadClass(FailureTrackingResponseTransformer.failureTrackingResponseListener.replace("/", "."), classLoader);
        FailureTrackingResponseTransformer.enhanceFailureTrackingResponseListener(ctClass,classLoader);
        // host.toHostString() reads the Node's own HttpHost. Because the snippet removes the slot
        // before calling it, the HttpHost hook inside that call finds null and returns, so Node
        // writes the address once.
        String initEsContextMethod = "private void initEsContext$Sentry() {\n" +
                getInitEsContextGetHostCode("host.toHostString()") +
                "    }";
        clazz.addMethod(CtMethod.make(initEsContextMethod, clazz));
        CtMethod getHostMethod = clazz.getDeclaredMethod("getHost");
        String getHostMethodCode = "initEsContext$Sentry();";
        // Every getHost call runs the helper. A call made while no started context is in the slot
        // returns from the helper at once, and the helper, being void, leaves getHost's result
        // untouched.
        Utils.enhanceMethod(clazz, getHostMethod, getHostMethodCode, true);

        ctClass.detach();
    }

    /**
     * hostFromCode is pasted into the code twice, so it is evaluated twice; "host.toHostString()"
     * calls toHostString two times. A context RestClient has not started yet (the high-level
     * client's, while RestClient picks its nodes) is left alone. Only the first host lookup after
     * RestClient started a context writes an address and clears EsHelper.requestParam; later
     * lookups on that thread find null and stop.
     */
    private String getInitEsContextGetHostCode( String hostFromCode){
        // The generated body uses a bare return, so it only fits void methods, which both
        // initEsContext$Sentry helpers are.
        return "        try {\n" +
                "            com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext  esContext =\n" +
                "                    (com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext )" +
                "                           com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.requestParam.get();\n" +
                "            if (esContext == null || esContext.getStartTime() == 0) {\n" +
                "                return;\n" +
                "            }\n" +
                "            com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.requestParam.remove();\n" +
                "            if (" + hostFromCode + " != null) {\n" +
                "                esContext.setAddress(" + hostFromCode + ");\n" +
                "            }\n" +
                "        } catch (Exception e) {\n" +
                "            com.netease.sentry.javaagent.collector.util.LogUtil\n" +
                "                    .logByteCodeError(com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.class, e.getMessage(), e);\n" +
                "        }\n" ;
    }
    
}
