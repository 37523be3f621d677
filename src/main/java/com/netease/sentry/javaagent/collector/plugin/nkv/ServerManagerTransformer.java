/*
 * Rewrites the client's ServerManager class when it loads, so that each server lookup records the
 * chosen address on the calling thread. The class is parsed from the given bytes with Javassist,
 * code is appended to findDataServer and chooseInvalidServer, and the new bytecode is returned.
 * NkvClientCollector's hooks read that address and then clear it.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class ServerManagerTransformer implements NamedTransformer {
    private static Logger LOG = CollectorLogFactory.getLogger(ServerManagerTransformer.class);
	@Override
	public Set<String> getNames() {
		Set<String> set = new HashSet<>();
		  set.add("com/netease/backend/nkv/client/impl/ServerManager");
		  return set;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain, 
			byte[] classfileBuffer) throws Exception {
	       LOG.info("into ServerManagerTransformer ,loader="+loader);
	        ClassPool pool = ClassPool.getDefault();
	        InputStream ins = new ByteArrayInputStream(classfileBuffer);
	        CtClass cc = pool.makeClass(ins);
	     // SocketAddress findDataServer(byte[], byte[], boolean, boolean)
	        String findServerSignature = "([B[BZZ)Ljava/net/SocketAddress;";
	     	    // Looked up by name and JVM descriptor; if the method is absent, Javassist throws
	     	    // NotFoundException and the exception leaves transform.
	     	    CtMethod findServerMethod = cc.getMethod("findDataServer", findServerSignature);
	    		// $_ is the method's return value. false means the code runs only on normal
	    		// return, so a throw or a null result leaves the thread's previous address in
	    		// place.
	    		findServerMethod.insertAfter("{ if($_!=null){"+NkvAddressThreadLocal.class.getName()+".setAddress($_);}}", false);
	    		
	    	     LOG.info("Interceptor added for  "+findServerMethod.toString());
	    		 
	    		 //InvalidServer chooseInvalidServer()
	        	String chooseInvalidServerSignature = "()Lcom/netease/backend/nkv/client/impl/invalid/InvalidServer;";
	     	    CtMethod chooseInvalidServerMethod = cc.getMethod("chooseInvalidServer", chooseInvalidServerSignature);
	     	    // Stores the address held by the returned InvalidServer.
	     	    chooseInvalidServerMethod.insertAfter("{ if($_!=null){"+NkvAddressThreadLocal.class.getName()+".setAddress($_.getAddress());}}", false);
	     	 LOG.info("Interceptor added for  "+chooseInvalidServerMethod.toString());
	     	    
	     	    // toBytecode freezes the CtClass kept in the default pool, and defrost makes it
	     	    // editable again.
	     	    byte[] bb = cc.toBytecode();
	     		cc.defrost();
	    	return bb;
	}

}
