/*
 * Instruments slf4j's log4j adapter so that five of its error overloads report to
 * ExceptionCollector.onError. A private field is added and filled from the wrapped log4j Logger's
 * name in the adapter's constructor, and each instrumented method passes that field as the logger
 * name. Every listed overload must exist, since getDeclaredMethod throws when one is missing and
 * transform then fails.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class Slf4jLog4jTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(Slf4jLog4jTransformer.class);
    public static String HOLD_CLASS_NAME = ExceptionCollector.class.getName();
    /**
     * Name of the added field that holds the wrapped logger's name.
     */
    public static final String LOG_NAME_FIELD_NAME = "sentry_log_field_name";
    /**
     * Maps the internal class name to a flag that picks the version setter and forms the log type.
     */
    private static  Map<String, String> interceptorClassesMap = new HashMap<String, String>();

    static {
        interceptorClassesMap.put("org/slf4j/impl/Log4jLoggerAdapter", "log4j");
    }

    @Override
    public Set<String> getNames(){
        return interceptorClassesMap.keySet();
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        // Classes not in the map come back with their original bytes, unchanged.
        String flag = interceptorClassesMap.get(className);
        if(flag == null){
            return classfileBuffer;
        }

        if(flag.equals("log4j")){
            String version=Util.getJarVersionFromProtectionDomain(protectionDomain);
            ExceptionCollector.setSlf4j_log4j(version);
        }

        // For "org/slf4j/impl/Log4jLoggerAdapter", the flag is "log4j", so the type is
        // "sl4j_log4j_error".
        String LOG_TYPE_ERROR = "sl4j_"+flag+"_error";
        ClassPool pool = JavassistUtil.getClassPool(loader);
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);

        CtField enameField = new CtField(pool.getCtClass("java.lang.String"), LOG_NAME_FIELD_NAME, cc);
        enameField.setModifiers(Modifier.PRIVATE);
        cc.addField(enameField);
        // The constructor taking an org.apache.log4j.Logger is required, because its argument
        // supplies the stored name.
        CtConstructor c = cc.getConstructor("(Lorg/apache/log4j/Logger;)V");
        c.insertBefore("{ this."+LOG_NAME_FIELD_NAME+"=$1.getName(); }");

        CtClass[] ctPamrs =null;
        CtMethod method = null;
        StringBuilder sb = null;

        // error(String) passes its message as the third argument.
        ctPamrs= new CtClass[1];
        ctPamrs[0]=pool.get("java.lang.String");
        method = cc.getDeclaredMethod("error", ctPamrs);
        sb = new StringBuilder();
        sb.append("{ ").append(HOLD_CLASS_NAME).append(".onError($0."+LOG_NAME_FIELD_NAME).append(",");
        sb.append("\"").append(LOG_TYPE_ERROR).append("\",");
        sb.append("$1); }");
        method.insertBefore(sb.toString());
        ExceptionHelper.clearLogContext(method);

        // For this and the next two overloads, only the format string $1 is reported, and the
        // Object arguments are not passed.
        ctPamrs= new CtClass[2];
        ctPamrs[0]=pool.get("java.lang.String");
        ctPamrs[1]=pool.get("java.lang.Object");
        method = cc.getDeclaredMethod("error", ctPamrs);
        sb = new StringBuilder();
        sb.append("{ ");
        sb.append(HOLD_CLASS_NAME).append(".onError($0."+LOG_NAME_FIELD_NAME).append(",");
        sb.append("\"").append(LOG_TYPE_ERROR).append("\",");
        sb.append("$1); }");
        method.insertBefore(sb.toString());
        ExceptionHelper.clearLogContext(method);

        ctPamrs= new CtClass[3];
        ctPamrs[0]=pool.get("java.lang.String");
        ctPamrs[1]=pool.get("java.lang.Object");
        ctPamrs[2]=pool.get("java.lang.Object");
        method = cc.getDeclaredMethod("error", ctPamrs);
        sb = new StringBuilder();
        sb.append("{ ");
        sb.append(HOLD_CLASS_NAME).append(".onError($0."+LOG_NAME_FIELD_NAME).append(",");
        sb.append("\"").append(LOG_TYPE_ERROR).append("\",");
        sb.append("$1); }");
        method.insertBefore(sb.toString());
        ExceptionHelper.clearLogContext(method);

        ctPamrs= new CtClass[2];
        ctPamrs[0]=pool.get("java.lang.String");
        ctPamrs[1]=pool.get("java.lang.Object[]");
        method = cc.getDeclaredMethod("error", ctPamrs);
        sb = new StringBuilder();
        sb.append("{ ");
        sb.append(HOLD_CLASS_NAME).append(".onError($0."+LOG_NAME_FIELD_NAME).append(",");
        sb.append("\"").append(LOG_TYPE_ERROR).append("\",");
        sb.append("$1); }");
        method.insertBefore(sb.toString());
        ExceptionHelper.clearLogContext(method);

        // error(String, Throwable) is the only overload that also passes its Throwable, as $2.
        ctPamrs= new CtClass[2];
        ctPamrs[0]=pool.get("java.lang.String");
        ctPamrs[1]=pool.get("java.lang.Throwable");
        method = cc.getDeclaredMethod("error", ctPamrs);
        sb = new StringBuilder();
        sb.append("{ ");
        sb.append(HOLD_CLASS_NAME).append(".onError($0."+LOG_NAME_FIELD_NAME).append(",");
        sb.append("\"").append(LOG_TYPE_ERROR).append("\",");
        sb.append("$1,$2); }");
        method.insertBefore(sb.toString());
        ExceptionHelper.clearLogContext(method);

        LOG.info("slf4j_log4j log Interceptor added for "+className+",cloass loader:"+loader.toString());
        // Freezing by toBytecode is undone by defrost, so the pooled class can be changed again.
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }
}
