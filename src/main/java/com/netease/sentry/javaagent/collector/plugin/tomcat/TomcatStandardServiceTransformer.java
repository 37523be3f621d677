/*
 * Rewrites Tomcat's StandardService class as it loads so that its stop() first calls
 * CollectorInitializer.stopAgent(). getNames gives the internal class name this transformer
 * targets. transform parses the supplied bytes with Javassist, injects the call at the start of
 * stop(), and returns the new bytecode. When the class declares no stop(), it returns the original
 * bytes. With debugging enabled, the rewritten class is also written to the user's home directory.
 */
package com.netease.sentry.javaagent.collector.plugin.tomcat;

import com.netease.sentry.javaagent.collector.CollectorInitializer;
import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * used to stop the agent thread before the tomcat closed,Otherwise the agent
 * thread will continue to run
 *
 */
public class TomcatStandardServiceTransformer implements NamedTransformer {
    private static Logger LOG = CollectorLogFactory.getLogger(TomcatStandardServiceTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> hashSet = new HashSet<String>();
        // Slash-separated internal form, which is the form the JVM passes to class file
        // transformers.
        hashSet.add("org/apache/catalina/core/StandardService");
        return hashSet;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className,
            Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws Exception {
        LOG.info("into TomcatStandardServiceTransformer,loader="+loader);
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        // makeClass parses the bytes into the shared default pool, which later transform calls
        // also use.
        CtClass cc = pool.makeClass(ins);
        // stop() gets the hook, so the agent thread is stopped when Tomcat shuts the service down.
        // Only Tomcat 6 declares stop() here; from Tomcat 7 on it is final in LifecycleBase.
        CtMethod m = cc.getDeclaredMethods("stop").length > 0 ? cc.getDeclaredMethod("stop") : null;
        if(m != null){
            addInterceptor(m, cc);
        } else {
            // Returning the input bytes unchanged leaves the class as it was loaded.
            return classfileBuffer;
        }
        byte[] bb = cc.toBytecode();
        //for debug
        if (ConfigManager.isDebugEnable()) {
            // The dump path is fixed, and append is false, so each transform overwrites the
            // previous file.
            String fileName = System.getProperties().get("user.home") + File.separator
                    + "StandardService.class";
            FileOutputStream outSTr = new FileOutputStream(new File(fileName), false);
            outSTr.write(bb);
            outSTr.close();
        }
        // toBytecode freezes the CtClass; defrost lets a later transform of the same pool entry
        // modify it again.
        cc.defrost();
        return bb;
    }

    private void addInterceptor(CtMethod method, CtClass clazz) throws CannotCompileException, NotFoundException,
            ClassNotFoundException {
        // The class name is fully qualified so the injected source compiles without imports.
        // Because it is inserted before the body, the agent stops before the service runs its own
        // shutdown steps.
        String before = "{ " + CollectorInitializer.class.getName() + ".stopAgent(); }";
        method.insertBefore(before);
		LOG.info("added  TomcatStandardServiceTransformer  successfully");
    }
}
