package com.netease.sentry.javaagent.collector.plugin.dubbo.consumer;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.trace.Entry;
import com.netease.sentry.javaagent.trace.Profiler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

public class ReferenceCountExchangeClientForTrace implements NamedTransformer {
    @Override
    public Set<String> getNames() {
        Set<String> classes = new HashSet<>(2);
        classes.add("com/alibaba/dubbo/rpc/protocol/dubbo/ReferenceCountExchangeClient");
        classes.add("org/apache/dubbo/rpc/protocol/dubbo/ReferenceCountExchangeClient");
        return classes;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer)
            throws Exception {
        // The default pool is used, and the parameter types below come from that same pool.
        ClassPool pool= ClassPool.getDefault();
        InputStream ins=new ByteArrayInputStream(classfileBuffer);
        CtClass cls=pool.makeClass(ins);

        // These types describe the first two request parameters, (Object, int), that a method must
        // have to be patched.
        CtClass[] params=new CtClass[2];
        params[0]=pool.get("java.lang.Object");
        params[1]=pool.get("int");
        StringBuilder code = new StringBuilder();
        code.append("{");
        code.append("if(null != "+ Profiler.classFullName+".getTraceId()){");
        code.append(Entry.classFullName+" entry="+Profiler.classFullName+".getCurrentEntry();");
        // Both the entry and the URL may be absent, and either one skips the append.
        code.append("if(null != entry && null != this.getUrl()){");
        code.append("entry.appendtMsg(\":\"+this.getUrl().getHost());");
        code.append("}");
        code.append("}");
        code.append("}");

        // Only request(Object, int) and, from Dubbo 2.7, request(Object, int, ExecutorService),
        // the one DubboInvoker calls there, are patched. Other request overloads are left as they are.
        for (CtMethod m : cls.getDeclaredMethods("request")) {
            CtClass[] types = m.getParameterTypes();
            // The types are compared by reference, which relies on one ClassPool handing out a
            // single CtClass per name.
            if (types.length >= 2 && types[0] == params[0] && types[1] == params[1]) {
                m.insertBefore(code.toString());
            }
        }

        // Freezing through toBytecode and then defrosting leaves the pooled CtClass editable for a
        // later transform of the same name.
        byte[] bb=cls.toBytecode();
        cls.defrost();
        return bb;
    }
}
