/*
 * Rewrites the bytecode of the class named in getNames so that the stream passed to
 * setContent(InputStream) is wrapped in a StatisticalStream before the original logic sees it.
 * transform parses the class bytes into a Javassist CtClass, and changeSetContentMethod installs a
 * generated body through MethodUtil.createProxyMethod. transform then returns the recompiled
 * bytes.
 */
package com.netease.sentry.javaagent.collector.plugin.nos;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.MethodUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class DefaultRequestTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(DefaultRequestTransformer.class);
	@Override
	public Set<String> getNames() {

        Set<String> set = new HashSet<String>();
        // Uses the slash-separated internal form of the class name, not the dotted form.
        set.add("com/netease/cloud/DefaultRequest");
        return set;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into DefaultRequestTransformer transfomer,loader="+loader);
        ClassPool pool = ClassPool.getDefault();

        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);

        // JVM descriptor for one InputStream parameter and a void return, so only that setContent
        // overload is picked; getMethod throws NotFoundException if it is absent.
        String setContentMethodSig="(Ljava/io/InputStream;)V";
        CtMethod setContentMethod=cc.getMethod("setContent", setContentMethodSig);
        changeSetContentMethod(setContentMethod,loader,cc);

        byte[] bb = cc.toBytecode();
        // toBytecode freezes the CtClass in the shared default pool, and defrost lets a later
        // transform of the same class change it again.
        cc.defrost();
        return bb;

	}
	private void  changeSetContentMethod(CtMethod setContentMethod,ClassLoader loader,CtClass cc ) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        String newMethodName = setContentMethod.getName() + "$sentryProxy";
        String className=StatisticalStream.class.getName();
        StringBuilder body = new StringBuilder();
        body.append("{");
        // $1 is Javassist's name for the first argument, the caller's stream. The body then passes
        // the wrapper to the $sentryProxy-suffixed method, so that name has to exist once
        // createProxyMethod has run.
        body.append(className).append(" sstream=new ").append(className).append("($1);");
        body.append(newMethodName).append("(sstream);");
        body.append("}");

        MethodUtil.createProxyMethod(setContentMethod,loader,cc,body.toString());
	}
	

}
