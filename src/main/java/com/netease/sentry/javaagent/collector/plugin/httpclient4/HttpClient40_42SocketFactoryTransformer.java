/*
 * Rewrites the two HttpClient socket factory classes so that connectSocket reports the target host
 * and port to HttpClient4Collector.onPreConnect before connecting. The connectSocket signature and
 * hook call are chosen by how many interfaces the class implements. A copy of the original method
 * is given a body that forwards all arguments to the method returned by
 * JavassistUtil.addSentryMethod, with the hook inserted ahead of it. Any exception is logged as a
 * warning and the unmodified class bytes are returned.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtPrimitiveType;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpClient40_42SocketFactoryTransformer implements NamedTransformer {
    private static Logger LOG = CollectorLogFactory.getLogger(HttpClient40_42SocketFactoryTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/http/conn/scheme/PlainSocketFactory");
        classes.add("org/apache/http/conn/ssl/SSLSocketFactory");
        return classes;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        ClassPool classPool = ClassPool.getDefault();
        // The class is built from the bytes being loaded, not looked up by name, so the pool sees
        // the exact version being defined.
        CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));

        try {
            String collectorClassName = HttpClient4Collector.class.getCanonicalName();
            CtClass[] params;
            String codeBefore;
            switch (determineHttpVersion(ctClass)) {
                case V40:
                    params = JavassistUtil.getCtClasses(loader,
                        "java.net.Socket",
                        "java.lang.String",
                        CtPrimitiveType.intType,
                        "java.net.InetAddress",
                        CtPrimitiveType.intType,
                        "org.apache.http.params.HttpParams");
                    // In the 4.0 signature $2 and $3 are the String host and int port parameters.
                    codeBefore = collectorClassName + ".onPreConnect($2,$3);";
                    break;
                case V42:
                    params = JavassistUtil.getCtClasses(loader,
                        "java.net.Socket",
                        "java.net.InetSocketAddress",
                        "java.net.InetSocketAddress",
                        "org.apache.http.params.HttpParams");
                    // In the 4.2 signature $2 is the remote InetSocketAddress; the local address
                    // ($3) is not reported.
                    codeBefore = collectorClassName + ".onPreConnect($2);";
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported httpclient version");
            }

            CtMethod method = ctClass.getDeclaredMethod("connectSocket", params);
            // The copy keeps the name and parameter list of connectSocket.
            CtMethod newMethod = CtNewMethod.copy(method,ctClass,null);

            String sentryMethodName = JavassistUtil.addSentryMethod(method).getName();
            // $$ expands to every parameter of the method, so the call forwards the arguments
            // unchanged.
            String body = "{ return " + sentryMethodName + "($$);}";
            newMethod.setBody(body);
            // Inserted after setBody so the hook runs before the forwarding return.
            newMethod.insertBefore(codeBefore);
            ctClass.addMethod(newMethod);
            byte[] ret = ctClass.toBytecode();
            // toBytecode freezes the CtClass; defrost lets the pooled class be modified again
            // later.
            ctClass.defrost();
            return ret;
        }
        catch (Exception e) {
            LOG.log(Level.WARNING, e.toString());
        }
        // Reached only after a failure, so the class then loads without instrumentation.
        return classfileBuffer;
    }

    /**
     * A null interface array yields UNKNOWN, which makes transform's switch throw and fall back to
     * the original bytes; zero interfaces falls into the V42 branch.
     */
    private HttpClientVersions determineHttpVersion(CtClass ctClass) throws NotFoundException {
        // a single implemented interface is taken as 4.0, more than one as 4.2
        CtClass[] interfaces = ctClass.getInterfaces();
        if (interfaces == null) {
            return HttpClientVersions.UNKNOWN;
        }
        if (interfaces.length == 1) {
            return HttpClientVersions.V40;
        } else {
            return HttpClientVersions.V42;
        }
    }

}
