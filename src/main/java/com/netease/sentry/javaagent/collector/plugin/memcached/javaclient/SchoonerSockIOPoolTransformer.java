/*
 * Instruments SchoonerSockIOPool.getConnection(String) when the class loads, so that each
 * connection it returns has its server address handed to AddressThreadLocal. transform parses the
 * supplied class bytes, fetches that exact overload by descriptor and appends the address code to
 * it. It then returns the rewritten bytes and defrosts the CtClass so the default pool's copy can
 * be edited again.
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

public class SchoonerSockIOPoolTransformer implements NamedTransformer {
    private static Logger LOG = CollectorLogFactory.getLogger(SchoonerSockIOPoolTransformer.class);
    

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("com/schooner/MemCached/SchoonerSockIOPool");
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into SchoonerSockIOPoolTransformer transfomer,loader="+loader);
        
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        
        // Matching by the full descriptor selects the String-argument overload returning
        // SchoonerSockIO; Javassist's getMethod throws NotFoundException if no such method exists,
        // and that propagates out of transform.
        String getConnectionSignature ="(Ljava/lang/String;)Lcom/schooner/MemCached/SchoonerSockIO;";
        CtMethod getConnectionMethod = cc.getMethod("getConnection",getConnectionSignature);
        addInterceptorToSetAddress(getConnectionMethod);
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;
    }
    

    /**
     * $_ is the returned connection; with asFinally false the appended code runs only on a normal
     * return, and the null check skips calls that returned no connection. The host is passed
     * through Helper.parseHost before AddressThreadLocal.setAddress stores it.
     */
    private void addInterceptorToSetAddress(CtMethod originMethod) throws CannotCompileException{
        
        String replace =  Helper.class.getName()+".parseHost($_.getHost())";
        originMethod.insertAfter("{ if($_!=null){ String address="+replace+";"+AddressThreadLocal.class.getName()+".setAddress(address);}}",false);
        LOG.info("Interceptor added for  "+originMethod.toString());
       
    }

}
