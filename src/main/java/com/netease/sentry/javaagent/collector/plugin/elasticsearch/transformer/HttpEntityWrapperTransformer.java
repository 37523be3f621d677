/*
 * Rewrites Apache HttpClient's HttpEntityWrapper so that a wrapper built during an Elasticsearch
 * request can capture the request body. RestClient's injected code puts an EsContext in
 * EsHelper.requestParam and then wraps the request entity. The enhanced constructor picks that
 * context up and keeps it in a new field, and getContent then hands out a stream passed through
 * EsHelper.interceptInputStream whenever a context was captured. The class is changed only when
 * request-body recording is on at the moment it is loaded.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch.transformer;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

public class HttpEntityWrapperTransformer implements NamedTransformer {
    private static final String httpEntityWrapper = "org/apache/http/entity/HttpEntityWrapper";

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<>();
        set.add(httpEntityWrapper);
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        final ClassPool pool = ClassPool.getDefault();
        final CtClass clazz = pool.makeClass(new ByteArrayInputStream(classfileBuffer));

        // The setting is read once, when the class is transformed. If recording is off then, the
        // wrapper stays plain even if the setting is turned on later, unless the class is
        // transformed again.
        if (httpEntityWrapper.equals(className) && ConfigManager.isRequestBodyRecordEnable()) {
            enhanceHttpEntityWrapper(clazz,loader);
            return JavassistUtil.defrostAndToBytes(clazz,ConfigManager.isDumpClass());
        }

        return classfileBuffer;
    }

    private  void enhanceHttpEntityWrapper(CtClass clazz, ClassLoader classLoader) throws NotFoundException, ClassNotFoundException, CannotCompileException {
        //增加Field
        CtField esContextFiled = CtField.make("private com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext esContext;", clazz);
        clazz.addField(esContextFiled);
        //构造方法追加代码
        CtConstructor declaredConstructor = clazz.getDeclaredConstructor(new CtClass[]
                {JavassistUtil.loadClass("org.apache.http.HttpEntity",classLoader)});
        // Runs after the original constructor has stored wrappedEntity. A wrapper created while no
        // context is in the slot keeps a null field, so the getContent snippet leaves it alone.
        declaredConstructor.insertAfter("        try {\n" +
                "               esContext = (com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.EsContext)\n" +
                "                           com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.requestParam.get();\n" +
                "               if(esContext!=null){\n" +
                "                       esContext.setRequestBodyInputStream(wrappedEntity.getContent());\n" +
                "               }\n" +
                "        } catch (Exception e) {\n" +
                "            com.netease.sentry.javaagent.collector.util.LogUtil.logByteCodeError(org.apache.http.entity.HttpEntityWrapper.class,e.getMessage(),e);\n" +
                "        }\n" );
        //getContent方法增强
        CtMethod getContent = clazz.getDeclaredMethod("getContent");
        // The snippet returns only when a context was captured. It reads wrappedEntity directly
        // and gives the caller the stream produced by interceptInputStream.
        Utils.enhanceMethod(clazz,getContent,
                " if (esContext != null) {\n" +
                        "            java.io.InputStream inputStream = wrappedEntity.getContent();\n" +
                        "            return com.netease.sentry.javaagent.collector.plugin.elasticsearch.EsHelper.interceptInputStream(esContext,inputStream);\n" +
                        "        }",true);

    }

}
