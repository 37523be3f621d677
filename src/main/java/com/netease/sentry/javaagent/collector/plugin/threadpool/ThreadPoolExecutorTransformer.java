/*
 * Rewrites the bytecode of java.util.concurrent.ThreadPoolExecutor at load time, when thread-pool
 * monitoring is enabled in config. Pools built through the full seven-argument constructor then
 * register themselves and report on each task. transform parses the class with Javassist, adds an
 * int sentryPoolId field with a public getter, and appends a registry call to that constructor. It
 * then replaces the bodies of beforeExecute and afterExecute with calls into ThreadPoolCollector.
 * At run time the id stored by the constructor flows through beforeExecute to the aggregator,
 * which pairs it with afterExecute on the same worker thread.
 */
package com.netease.sentry.javaagent.collector.plugin.threadpool;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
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
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ThreadPoolExecutorTransformer implements NamedTransformer{
    private static final Logger LOG= CollectorLogFactory.getLogger(ThreadPoolExecutorTransformer.class);
    @Override
    public Set<String> getNames() {
        Set<String> set=new HashSet<String>();
        set.add("java/util/concurrent/ThreadPoolExecutor");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws Exception {
        // Returning the buffer unchanged leaves the class as loaded, and the collector is then
        // never registered.
        if(!ConfigManager.isThreadPoolEnable()){
            return classfileBuffer;
        }
        LOG.info("into ThreadPoolExecutorTransformer transformer, loader=" + loader);
        // The collector is registered only when instrumentation actually runs.
        CollectorsToRegister.register(ThreadPoolCollector.INSTANCE.getCollectorName());
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        // makeClass builds the CtClass from the bytes handed in rather than looking the class up
        // in the pool.
        CtClass cc = pool.makeClass(ins);
        addPoolId(cc);
        // The types follow ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue,
        // ThreadFactory, RejectedExecutionHandler); getDeclaredConstructor throws
        // NotFoundException if no such constructor exists.
        CtClass[] params = new CtClass[]{CtClass.intType, CtClass.intType, CtClass.longType, pool.get(TimeUnit.class.getName()),
                pool.get(BlockingQueue.class.getName()), pool.get(ThreadFactory.class.getName()), pool.get(RejectedExecutionHandler.class.getName())};
        CtConstructor constructor = cc.getDeclaredConstructor(params);
        // insertAfter code runs only when the constructor returns normally, so a pool whose
        // constructor throws is never registered.
        constructor.insertAfter("sentryPoolId = " + ThreadPoolHolder.class.getName() + ".register(this);");
        modifyBeforeExecute(cc, pool);
        modifyAfterExecute(cc, pool);
        return JavassistUtil.defrostAndToBytes(cc);

    }

    private void addPoolId(CtClass cls) throws CannotCompileException {
        // The default of -1 never matches a registry entry, because ThreadPoolHolder hands out ids
        // starting at 1.
        CtField idField = CtField.make("private int sentryPoolId = -1;", cls);
        cls.addField(idField);
        CtMethod getIdMethod = new CtMethod(CtClass.intType, "getSentryPoolId", new CtClass[]{}, cls);
        getIdMethod.setModifiers(Modifier.PUBLIC);
        StringBuilder body = new StringBuilder();
        body.append("{");
        body.append("return sentryPoolId;");
        body.append("}");
        getIdMethod.setBody(body.toString());
        cls.addMethod(getIdMethod);
    }

    private void modifyBeforeExecute(CtClass cls, ClassPool pool) throws NotFoundException, CannotCompileException {
        CtClass[] params = new CtClass[]{pool.get(Thread.class.getName()), pool.get(Runnable.class.getName())};
        CtMethod beforeExecute = cls.getDeclaredMethod("beforeExecute", params);
        // setBody replaces the whole hook body; a subclass that overrides beforeExecute reaches
        // this code only through super.beforeExecute.
        String body = "{int id = getSentryPoolId();" + ThreadPoolCollector.class.getName() + ".beforeExecute(id);}";
        beforeExecute.setBody(body);
    }

    private void modifyAfterExecute(CtClass cls, ClassPool pool) throws NotFoundException, CannotCompileException {
        CtClass[] params = new CtClass[]{pool.get(Runnable.class.getName()), pool.get(Throwable.class.getName())};
        CtMethod afterExecute = cls.getDeclaredMethod("afterExecute", params);
        // $2 is the Throwable argument, which the executor passes as null when the task finished
        // normally.
        String body = "{" + ThreadPoolCollector.class.getName() + ".afterExecute($2); }";
        afterExecute.setBody(body);
    }

}
