/*
 * Instruments the single class listed by getNames so that each of its declared methods is scanned
 * by an OverloadCheckExpressEditor. The transformer parses the incoming class bytes into a
 * javassist CtClass from the default pool. It runs a fresh editor over every method body and
 * prints whether that method was judged an overload call. It then returns the class bytes
 * regenerated from the CtClass.
 */
package com.netease.sentry.javaagent.collector.test;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.OverloadCheckExpressEditor;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class TestMethodTransformer implements NamedTransformer {
    private static Logger LOG = CollectorLogFactory.getLogger(TestMethodTransformer.class);


    @Override
    public Set<String> getNames() {
        Set<String> set=new HashSet<>();
        // The name uses slashes because it is compared against the internal JVM class name form
        // that transform receives.
        set.add("com/netease/sentry/javaagent/transfomer/TransformerTest");
        return set;
    }


    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws Exception {
        LOG.info("into TestMethodTransformer ...loader=" +loader);
        ClassPool pool=ClassPool.getDefault();
        InputStream ins=new ByteArrayInputStream(classfileBuffer);
        CtClass cc=pool.makeClass(ins);
        CtMethod[] methods=cc.getDeclaredMethods();
        OverloadCheckExpressEditor editor;
        // The editor is given the dotted Java form, so "a/b/C" becomes "a.b.C".
        String dotClassName=className.replace("/",".");
        for(CtMethod method:methods){
             // A new editor per method keeps the overload flag from one method from leaking into
             // the next.
             editor=new OverloadCheckExpressEditor(dotClassName,method.getName(),method.getSignature());
             method.instrument(editor);
             System.out.println("-----------method :"+method.getName()+":sig:"+method.getSignature()+",is overload call:"+editor.isOverrloadCall());
        }
        byte[] bytes= cc.toBytecode();
        // toBytecode freezes the CtClass in the pool; defrost lets a later transform of the same
        // name modify it again instead of failing.
        cc.defrost();


        return bytes;
    }
}
