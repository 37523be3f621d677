/*
 * Instruments the Elasticsearch high-level REST client class at load time so that requests passing
 * through its instance methods carry index information for the collector. transform parses the
 * class bytes, registers the collector and records the client jar version. It then rewrites the
 * matching methods through Utils.enhanceAroundMethod; any other class name gets its input bytes
 * back unchanged. Each wrapped method stores request properties through EsHelper before the real
 * call and clears them in a finally block, so the read or write choice made here decides what
 * EsHelper holds during that call.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch.transformer;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.elasticsearch.ElasticSearchV6Collector;
import com.netease.sentry.javaagent.collector.plugin.elasticsearch.IndexConfigParser;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.Modifier;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

/**
 * @see: org.elasticsearch.client.RestHighLevelClient
 */
public class RestHighLevelClientTransformer implements NamedTransformer {
    /**
     * Slash-separated internal class name, the form the transformer receives; both getNames and
     * the check in transform compare against it.
     */
    private static final String restHighLevelClient = "org/elasticsearch/client/RestHighLevelClient";

    @Override
    public Set<String> getNames() {
        // Returns a fresh set holding the single class name this transformer handles.
        Set<String> set = new HashSet<>();
        set.add(restHighLevelClient);
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws Exception {
        // The pool is resolved from the defining loader, unlike the default pool used for
        // ValidationException.
        ClassPool classPool = JavassistUtil.getClassPool(loader);
        CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
        // Registration comes before the name check, so it runs on every call, including calls for
        // other class names.
        CollectorsToRegister.register(ElasticSearchV6Collector.instance.getCollectorName());

        if (restHighLevelClient.equals(className)) {
            // The client jar version is read from the protection domain of the class being loaded
            // and stored before any method is rewritten.
            ElasticSearchV6Collector.elasticSearchVersionAggregator
                    .setHighClientVersion(Util.getJarVersionFromProtectionDomain(protectionDomain));
            enhanceRestHighLevelClient(ctClass, loader);
            return JavassistUtil.defrostAndToBytes(ctClass, ConfigManager.isDumpClass());
        }
        return classfileBuffer;
    }


    /**
     * Wraps the non-static read and write methods of the client so that the request's
     * index information is recorded before the call and cleared afterwards.
     */
    private void enhanceRestHighLevelClient(CtClass ctClass, ClassLoader loader) throws CannotCompileException, NotFoundException {
        // These instance accessors take no request, so they are excluded even if a pattern would
        // match their names.
        Set<String> filterMethods = new HashSet<>();
        filterMethods.add("getLowLevelClient");
        filterMethods.add("getDefaultNamedXContents");
        filterMethods.add("getProvidedNamedXContents");

        // Each default entry pairs a regular expression over the lowercased method name with an
        // index spec, and configured read methods are passed alongside. A return of -1 from
        // getIndexPosition means no entry matched.
        IndexConfigParser readMethodParse = new IndexConfigParser(ConfigManager.getAddReadMethods(), ".*?search.*?=index[1],.*?get.*?=index[1],.*?exists.*?=index[1],.*?count.*?=index[1]");
        IndexConfigParser writerMethodParse = new IndexConfigParser(ConfigManager.getAddWriteMethods(), ".*?update.*?=index[1],.*?delete.*?=index[1]");
        // Static methods, names containing "lambda" and the excluded accessors are all skipped
        // before any pattern lookup.
        for (CtMethod declaredMethod : ctClass.getDeclaredMethods()) {
            if (Modifier.isStatic(declaredMethod.getModifiers())) {
                continue;
            }
            if(declaredMethod.getName().contains("lambda")){
                continue;
            }
            if (filterMethods.contains(declaredMethod.getName())) {
                continue;
            }
            // Lowercasing makes the lookup ignore case, so a name like searchAsync is compared as
            // searchasync.
            String methodName = declaredMethod.getName().toLowerCase();
            // Read patterns are tried first, so a name matching both lists, such as one containing
            // both get and delete, is wrapped as a read.
            int indexPositionR = readMethodParse.getIndexPosition( methodName);
            if (indexPositionR != -1) {
                // $1 is the wrapped method's first argument, so a matched method is expected to
                // take at least one parameter. Only an ActionRequest argument is recorded, with
                // true marking a read and the parsed position written in as a literal.
                String beginCode = "if ( $1 instanceof org.elasticsearch.action.ActionRequest) {\n" +
                        "            com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper\n" +
                        "                    .setCustomProperties($1,true," + indexPositionR +");\n"+
                        "        }";
                String resultCode = "";
                String exceptionCode = "";
                // Clearing in finally keeps one call's state from leaking into the next, even when
                // the real method throws.
                String finallyCode = "com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.remove();";
                Utils.enhanceAroundMethod(ctClass, declaredMethod, beginCode, resultCode, exceptionCode, finallyCode);
                // continue stops a read match from also being wrapped as a write, which would
                // rename the method a second time.
                continue;
            }
            int indexPositionW = writerMethodParse.getIndexPosition(methodName);
            // Write methods use the same wrapper, with false marking the request as a write.
            if (indexPositionW != -1) {
                String beginCode = "if ( $1 instanceof org.elasticsearch.action.ActionRequest) {\n" +
                        "            com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper\n" +
                        "                    .setCustomProperties($1,false," + indexPositionW +");\n"+
                        "        }";
                String resultCode = "";
                String exceptionCode = "";
                String finallyCode = "com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.remove();";
                Utils.enhanceAroundMethod(ctClass, declaredMethod, beginCode, resultCode, exceptionCode, finallyCode);
                continue;
            }
        }
    }

}
