/*
 * Instruments logback's classic Logger so that each callAppenders call carrying an ERROR-level
 * event first reports the logger name, the formatted message and any attached Throwable to
 * ExceptionCollector.onError. The logback jar version is recorded before the class is parsed with
 * a pool tied to the calling class loader.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogBackTransformer implements NamedTransformer{
    private static Logger LOG = CollectorLogFactory.getLogger(LogBackTransformer.class);
    private static Set<String> namesSet = new HashSet<String>();
    static{
        namesSet.add("ch/qos/logback/classic/Logger");
    }

    /**
     * Fully qualified name of the collector class, written into the generated source as the target
     * of the static onError call.
     */
    public static String HOLD_CLASS_NAME = ExceptionCollector.class.getName();

    @Override
    public Set<String> getNames() {
        return namesSet;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into LogBackTransformer...");

        String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
        ExceptionCollector.setLogBackVersion(version);

        String LogTypeError = "logback_error";

        // The pool comes from the application's loader, so the logback types named in the inserted
        // source can be resolved.
        ClassPool pool = JavassistUtil.getClassPool(loader);
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        try{
            CtMethod[] methods = cc.getDeclaredMethods("callAppenders");
            for (CtMethod method:methods) {
                // Only overloads whose first and only parameter is ILoggingEvent are changed,
                // because the inserted code calls event methods on $1.
                if(!method.getSignature().startsWith("(Lch/qos/logback/classic/spi/ILoggingEvent;)")){
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                builder.append("{");
                // The level is compared by reference with the ERROR constant, and events at other
                // levels skip the whole block.
                builder.append("if($1.getLevel() == ch.qos.logback.classic.Level.ERROR){");
                builder.append("try{");
                builder.append("if($1.getThrowableProxy() != null){");
                // The proxy is cast to ThrowableProxy to reach the original Throwable, so any
                // other proxy type makes the cast throw.
                builder.append("Throwable t = ((ch.qos.logback.classic.spi.ThrowableProxy) $1.getThrowableProxy()).getThrowable();");
                builder.append(HOLD_CLASS_NAME).append(".onError($0.getName(),").append("\""+LogTypeError+"\"").append(", $1.getFormattedMessage(), t);");
                builder.append("}else{");
                builder.append(HOLD_CLASS_NAME).append(".onError($0.getName(),").append("\""+LogTypeError+"\"").append(", $1.getFormattedMessage());");
                builder.append("}");
                // Any Exception raised while collecting is swallowed, so the logging call itself
                // continues normally.
                builder.append("}catch(Exception e){}");
                builder.append("}");
                builder.append("}");
                method.insertBefore(builder.toString());
                ExceptionHelper.clearLogContext(method);
                LOG.info("enhance logback method:"+ method);
            }
        }catch(Exception e){
            LOG.log(Level.WARNING,"LogBackTransformer callAppenders compile exception",e);
        }

        LOG.info("end LogBackTransformer");
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }
}
