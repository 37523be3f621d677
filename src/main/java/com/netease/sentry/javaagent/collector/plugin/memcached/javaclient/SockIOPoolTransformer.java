/*
 * Instruments the getConnection method of SockIOPool when the class loads, so that the server
 * address of each connection it returns is handed to AddressThreadLocal. transform parses the
 * supplied class bytes, finds getConnection by name, appends the address code, returns the new
 * bytes and defrosts the CtClass.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached.javaclient;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.plugin.memcached.AddressThreadLocal;
import com.netease.sentry.javaagent.collector.plugin.memcached.Helper;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class SockIOPoolTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(SockIOPoolTransformer.class);

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("com/meetup/memcached/SockIOPool");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into SockIOPool transfomer,loader=" + loader);

        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        // Lookup is by name alone with no descriptor check: Javassist returns one declared method
        // of this name and throws NotFoundException if there is none.
        CtMethod getConnectionMethod = cc.getDeclaredMethod("getConnection");
        addInterceptorToSetAddress(getConnectionMethod);
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }

    /**
     * The appended code runs only when getConnection returns normally; a null connection leaves
     * the address untouched, otherwise the connection's host, parsed by Helper.parseHost, goes to
     * AddressThreadLocal.setAddress.
     */
    private void addInterceptorToSetAddress(CtMethod originMethod) throws CannotCompileException {

        String replace = Helper.class.getName() + ".parseHost($_.getHost())";
        originMethod.insertAfter("{ if($_!=null){ String address=" + replace + ";" + AddressThreadLocal.class.getName()
                + ".setAddress(address);}}", false);
        LOG.info("Interceptor added for  " + originMethod.toString());

    }

}
