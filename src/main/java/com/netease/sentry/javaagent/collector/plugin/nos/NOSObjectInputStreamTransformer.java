/*
 * Adds overrides of close and of the three read methods to the stream class named in getNames.
 * Each override calls super and reports to NosCollector. Byte counts go to onReadBytes, and close
 * triggers onReadFinally, which ends the read interval and clears the per-thread state that these
 * calls share.
 */
package com.netease.sentry.javaagent.collector.plugin.nos;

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

public class NOSObjectInputStreamTransformer implements NamedTransformer {
	private static Logger LOG=CollectorLogFactory.getLogger(NOSObjectInputStreamTransformer.class);
	@Override
	public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("com/netease/cloud/services/nos/model/NOSObjectInputStream");
        return set;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into NOSObjectInputStreamTransformer ,loader="+loader);
        ClassPool pool = ClassPool.getDefault();

        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);

	    String collectorClassName=NosCollector.class.getName();

 	    // onReadFinally runs before super.close, so the read time is recorded even if closing the
 	    // underlying stream throws.
 	    CtMethod m = CtMethod.make(" public void close() throws java.io.IOException {"+collectorClassName+".onReadFinally(); super.close(); }", cc);
	    cc.addMethod(m);
        // read() returns the byte value (0..255) or -1 at end of stream
        m = CtMethod.make(" public int read() throws java.io.IOException { int c=super.read(); if(c>=0) { "+collectorClassName+".onReadBytes(1);}return c;}", cc);
        cc.addMethod(m);
        // Delegates to the three-argument override instead of to super, so each byte is counted
        // exactly once, there.
        m = CtMethod.make(" public int read(byte b[]) throws java.io.IOException { return read(b,0,b.length);}", cc);
        cc.addMethod(m);
        // Only positive counts are reported: -1 at end of stream and 0 for a zero-length request
        // add nothing. For example, a call that returns 512 adds 512 bytes.
        m = CtMethod.make(" public int read(byte b[], int off, int len) throws java.io.IOException { int c=super.read(b,off,len); if(c>0) {"+collectorClassName+".onReadBytes(c);}return c;}", cc);
        cc.addMethod(m);
	    
        byte[] bb = cc.toBytecode();
        cc.defrost();
        return bb;


	}

}
