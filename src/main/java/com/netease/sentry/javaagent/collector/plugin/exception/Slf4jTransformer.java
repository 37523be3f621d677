/*
 * Adds error-reporting hooks to three SLF4J logger adapter classes as they are loaded. transform
 * looks up the incoming class name in a fixed map, records that adapter's jar version in
 * ExceptionCollector, then uses Javassist to put a call to ExceptionCollector.onError at the start
 * of five error overloads before returning the rewritten bytes. The flag from the map sets both
 * which version setter runs and the log type string passed to onError. Classes not in the map come
 * back unchanged.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class Slf4jTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(Slf4jTransformer.class);

    public static String HOLD_CLASS_NAME = ExceptionCollector.class.getName();

    /**
     * Maps a slash-separated internal class name, as transform receives it, to a short binding
     * flag; the flag picks the version setter and forms the log type.
     */
    private static Map<String, String> interceptorClassesMap = new HashMap<String, String>();

    static {
        interceptorClassesMap.put("org/slf4j/impl/JDK14LoggerAdapter", "jdk14");
        interceptorClassesMap.put("org/slf4j/impl/JCLLoggerAdapter", "jcl");
        interceptorClassesMap.put("org/slf4j/impl/SimpleLogger", "simple");
    }

    @Override
    public Set<String> getNames() {
        // Exposes the map's live key view, the three internal class names this transformer
        // handles.
        return interceptorClassesMap.keySet();
    }

    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer)
            throws Exception {
        // An unmapped name returns the original bytes, so no other class is parsed or altered.
        String flag = interceptorClassesMap.get(className);
        if (flag == null) {
            return classfileBuffer;
        }
        String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
        if (flag.equals("logback")) {
            ExceptionCollector.setLogBackVersion(version);
        } else if (flag.equals("jcl")) {
            ExceptionCollector.setSlf4j_jcl(version);
        } else if (flag.equals("simple")) {
            ExceptionCollector.setSlf4j_simple(version);
        } else if (flag.equals("jdk14")) {
            ExceptionCollector.setSlf4j_jdk(version);
        }

        // For example, "org/slf4j/impl/JCLLoggerAdapter" maps to "jcl", giving the log type
        // "sl4j_jcl_error".
        final String LOG_TYPE_ERROR = "sl4j_" + flag + "_error";

        // The pool is obtained for the defining loader, and the class is built from the incoming
        // bytes rather than looked up by name.
        ClassPool pool = JavassistUtil.getClassPool(loader);
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);

        // error(String msg)
        CtClass[] ctPamrs = new CtClass[1];
        ctPamrs[0] = pool.get("java.lang.String");
        // Javassist's getDeclaredMethod throws NotFoundException when the adapter lacks this
        // overload; it propagates out of transform, so no rewritten bytes are returned for that
        // class.
        CtMethod method = cc.getDeclaredMethod("error", ctPamrs);

        StringBuilder sb = new StringBuilder();
        sb.append("{ ")
                .append(HOLD_CLASS_NAME)
                .append(".onError($0.getName()")
                .append(",");
        sb.append("\"")
                .append(LOG_TYPE_ERROR)
                .append("\",");
        sb.append("$1); }");
        // With flag "jcl" this inserts "{
        // <ExceptionCollector>.onError($0.getName(),"sl4j_jcl_error",$1); }" ahead of the original
        // body; $0 is the logger instance and $1 the message string.
        method.insertBefore(sb.toString());
        ExceptionHelper.clearLogContext(method);

        // error(String argv0,Object argv1)
        ctPamrs = new CtClass[2];
        ctPamrs[0] = pool.get("java.lang.String");
        ctPamrs[1] = pool.get("java.lang.Object");
        method = cc.getDeclaredMethod("error", ctPamrs);

        sb = new StringBuilder();
        sb.append("{ ")
                .append(HOLD_CLASS_NAME)
                .append(".onError($0.getName()")
                .append(",");
        sb.append("\"")
                .append(LOG_TYPE_ERROR)
                .append("\",");
        sb.append("$1); }");
        method.insertBefore(sb.toString());
        ExceptionHelper.clearLogContext(method);

        // error(String argv0,Object argv1,Object argv2)
        ctPamrs = new CtClass[3];
        ctPamrs[0] = pool.get("java.lang.String");
        ctPamrs[1] = pool.get("java.lang.Object");
        ctPamrs[2] = pool.get("java.lang.Object");
        method = cc.getDeclaredMethod("error", ctPamrs);

        sb = new StringBuilder();
        sb.append("{ ")
                .append(HOLD_CLASS_NAME)
                .append(".onError($0.getName()")
                .append(",");
        sb.append("\"")
                .append(LOG_TYPE_ERROR)
                .append("\",");
        sb.append("$1); }");
        method.insertBefore(sb.toString());
        ExceptionHelper.clearLogContext(method);


        // error(String argv0,Object argv[])
        ctPamrs = new CtClass[2];
        ctPamrs[0] = pool.get("java.lang.String");
        ctPamrs[1] = pool.get("java.lang.Object[]");
        method = cc.getDeclaredMethod("error", ctPamrs);

        sb = new StringBuilder();
        sb.append("{ ")
                .append(HOLD_CLASS_NAME)
                .append(".onError($0.getName()")
                .append(",");
        sb.append("\"")
                .append(LOG_TYPE_ERROR)
                .append("\",");
        sb.append("$1); }");
        method.insertBefore(sb.toString());
        ExceptionHelper.clearLogContext(method);


        // error(String argv0,Throwable e)
        ctPamrs = new CtClass[2];
        ctPamrs[0] = pool.get("java.lang.String");
        ctPamrs[1] = pool.get("java.lang.Throwable");
        method = cc.getDeclaredMethod("error", ctPamrs);
        sb = new StringBuilder();
        sb.append("{ ")
                .append(HOLD_CLASS_NAME)
                .append(".onError($0.getName()")
                .append(",");
        sb.append("\"")
                .append(LOG_TYPE_ERROR)
                .append("\",");
        // Only the Throwable overload forwards a second argument, so onError also receives the
        // exception itself as $2.
        sb.append("$1,$2); }");
        method.insertBefore(sb.toString());
        ExceptionHelper.clearLogContext(method);
        LOG.info("slf4j log Interceptor added for " + className + ",cloass loader:" + loader.toString());
        // toBytecode freezes the CtClass; defrost afterwards lets the same pooled class be edited
        // again if it is transformed later.
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }
}
