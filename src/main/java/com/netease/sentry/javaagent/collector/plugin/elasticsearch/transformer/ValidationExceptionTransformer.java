/*
 * Hooks every constructor of Elasticsearch's ValidationException so that any instance built while
 * EsHelper holds a request context is reported to the collector as that request's failure.
 * transform parses the bytes with the default Javassist pool, registers the collector, and
 * rewrites only the matching class name; other names get their input bytes back. The report
 * happens at construction, whether or not the exception is later thrown.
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
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

/**
 * @see org.elasticsearch.common.ValidationException
 */
public class ValidationExceptionTransformer implements NamedTransformer {
    /**
     * Slash-separated internal name, compared with the className argument of transform.
     */
    private static final String validationException = "org/elasticsearch/common/ValidationException";

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<>();
        set.add(validationException);
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws Exception {
        // The default pool is used here rather than one resolved from loader.
        ClassPool classPool = ClassPool.getDefault();
        CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
        // Registration comes before the name check, so it happens on every call.
        CollectorsToRegister.register(ElasticSearchV6Collector.instance.getCollectorName());

        if (validationException.equals(className)) {
            enhanceValidationException(ctClass);
            return JavassistUtil.defrostAndToBytes(ctClass, ConfigManager.isDumpClass());
        }
        return classfileBuffer;
    }

    private void enhanceValidationException(CtClass ctClass) throws CannotCompileException {
        // Every declared constructor is covered, so the report fires whichever constructor the
        // library calls.
        CtConstructor[] declaredConstructors = ctClass.getDeclaredConstructors();
        for (CtConstructor declaredConstructor : declaredConstructors) {
            // report the exception as a failure of the current request, if one is being tracked
            String validationExceptionCode =
                "com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext esContext =\n"
                    + "                (com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext) com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper\n"
                    + "                        .requestParam.get();\n"
                    + "        if (esContext != null) {\n"
                    + "            com.netease.sentry.javaagent.collector.plugin.elasticsearch.ElasticSearchV6Collector.onFailElasticSearch(esContext, (Exception) this);\n"
                    + "        }";
            // insertAfter appends the code at the end of the constructor body, so the
            // constructor's own fields are set when this is passed to onFailElasticSearch; a
            // constructor that throws skips the report.
            declaredConstructor.insertAfter(validationExceptionCode);
        }
    }


}
