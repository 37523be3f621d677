/*
 * Rewrites HBase's RpcRetryingCaller so that callWithRetries and callWithoutRetries, each taking a
 * RetryingCallable and an int, are timed and reported per region server. transform parses the
 * class with the default ClassPool, rewrites both methods through modeifyCall and returns the
 * bytecode after defrosting. Each rewrite renames the original with $SentryProxy plus a counter
 * suffix, then adds a same-named wrapper that delegates the call. The wrapper records into the
 * ServerStats from HbaseCollector.onServerStart in a finally block. Unlike the HTable wrappers, it
 * looks up the stats object after the call has run.
 */
package com.netease.sentry.javaagent.collector.plugin.hbase;

import com.netease.sentry.javaagent.collector.AgentLog;
import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class RpcRetryingCallerTransformer implements NamedTransformer{
	private static Logger log = CollectorLogFactory
			.getLogger(RpcRetryingCallerTransformer.class);
	private String clazz = "org/apache/hadoop/hbase/client/RpcRetryingCaller";
	/**
	 * The counter is shared by every transform call on this instance, so each renamed method gets
	 * a distinct suffix: the first transform yields callWithRetries$SentryProxy0 and
	 * callWithoutRetries$SentryProxy1, and a later one continues from 2.
	 */
	private AtomicInteger count = new AtomicInteger(0);
	@Override
	public Set<String> getNames() {
		Set<String> s = new HashSet<String>();
		s.add(clazz);
		return s;
	}
	@Override
	public byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws Exception {
		  log.info("*********Hbase[RpcRetryingCaller]...start*********");
		  ClassPool pool = ClassPool.getDefault();
		  InputStream ins = new ByteArrayInputStream(classfileBuffer);
		  CtClass cc = pool.makeClass(ins);
		  modeifyCall(cc,"callWithRetries",pool);
		  modeifyCall(cc, "callWithoutRetries", pool);
		  byte[] bb = cc.toBytecode();
		  cc.defrost();
		  log.info("*********Hbase[RpcRetryingCaller]...end*********");
		  return bb;
	}

	private void modeifyCall(CtClass cc,String methodName,ClassPool pool) throws Exception {
		CtClass[] params = new CtClass[2];
		params[0] = pool.get("org.apache.hadoop.hbase.client.RetryingCallable");
		params[1] = pool.get("int");
        CtMethod oldMethod = cc.getDeclaredMethod(methodName,params);
        String oldMethodNewName = oldMethod.getName() + "$SentryProxy" + count.getAndIncrement();
        // The copy is made before the rename, so the wrapper keeps the original name and signature
        // while the original body moves to the suffixed name.
        CtMethod newMethod = CtNewMethod.copy(oldMethod,cc,null);
        oldMethod.setName(oldMethodNewName);
		String hbaseCollector = HbaseCollector.class.getName();
		String hServerStats = ServerStats.class.getName();
		String agentLog = AgentLog.class.getName();
        StringBuilder s = new StringBuilder();
        s.append("{");
        s.append("boolean enable = " + hbaseCollector + ".isEnabled();");
        s.append("if(!enable){");
        s.append("return " + oldMethodNewName + "($$);");
        s.append("}else{");
        s.append("long start=System.nanoTime();");
        s.append(hServerStats + " st=null;");
        s.append("Throwable ex = null;");
        s.append("try{");
        s.append("return " + oldMethodNewName + "($$);");
        s.append("}catch(Throwable e){");
        s.append("ex=e;");
        s.append("throw e;");
        s.append("}finally{");
        s.append("try{");
              s.append("long used = System.nanoTime()-start;");
              // The server is known only from the callable's location field, which is read after
              // the call. When $1 is not a RegionServerCallable or its location is null, st stays
              // null and nothing is recorded.
              s.append("if($1 instanceof org.apache.hadoop.hbase.client.RegionServerCallable){");
                s.append("org.apache.hadoop.hbase.client.RegionServerCallable call = (org.apache.hadoop.hbase.client.RegionServerCallable)$1;");
                s.append("if(null !=call.location){");
                  s.append("st=" + hbaseCollector + ".onServerStart(call.location.getHostname());");
                s.append("}}");
              s.append("if(null != st){");
                s.append("st.invokeCountIncrement();");
                s.append("st.invokeTimeUsed(used);");
                // A successful call adds one invocation and its time, while a failed call also
                // reports the exception.
                s.append("if(null !=ex){");
                  s.append("st.onException(ex);");
                s.append("}");
              s.append("}");
           // Failures in the stats code are only logged, so the delegated call's result or
           // exception still reaches the caller.
           s.append("}catch(Throwable e){");
             s.append(agentLog+".info(e.getMessage());");
           s.append("}");
        s.append("}");
        s.append("}");
    s.append("}");
        newMethod.setBody(s.toString());
        cc.addMethod(newMethod);  
	}
}
