/*
 * Rewrites okhttp3.Request$Builder so build() first adds two headers: -sC with this process's
 * cluster name and -sT with the current time in milliseconds. The cluster name is read once, when
 * the class is transformed, and baked into the generated code as a string literal. The timestamp
 * is taken on each build call.
 */
package com.netease.sentry.javaagent.collector.plugin.okhttp;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.SystemUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class RequestBuilderTransformer implements NamedTransformer {

    private static final Logger LOGGER = CollectorLogFactory.getLogger(RequestBuilderTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("okhttp3/Request$Builder");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOGGER.info(">>>>>>>>>>>>> enhance okhttp3.Request$Builder");
        ClassPool pool = ClassPool.getDefault();
        InputStream in = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(in);
        // Only the no-argument build is changed; Javassist's getDeclaredMethod throws if the class
        // does not declare it.
        CtMethod build = cc.getDeclaredMethod("build", new CtClass[]{});
        StringBuilder addHeader = new StringBuilder();
        addHeader.append("{");
        // The name is placed between quotes without escaping, so the generated source compiles
        // only if it contains no quote or backslash.
        addHeader.append("String srcCluster = \"").append(SystemUtil.getClusterName()).append("\";");
        addHeader.append("String srcTime = String.valueOf(System.currentTimeMillis());");
        // header(...) is called unqualified, so it resolves to the builder's own method on the
        // object being built.
        addHeader.append("header(\"").append("-sC").append("\", srcCluster);");
        addHeader.append("header(\"").append("-sT").append("\", srcTime);");
        addHeader.append("}");
        // insertBefore places the block at the start of build, so both headers are already on the
        // builder when the Request is created from its state.
        build.insertBefore(addHeader.toString());
        return JavassistUtil.defrostAndToBytes(cc);
    }
}
