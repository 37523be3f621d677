/*
 * Rewrites HBase's HTable class as it loads, so that single and batch put and get calls are timed
 * and summarised into per-table statistics. getNames names the one class to rewrite, and transform
 * parses its bytes with the default Javassist ClassPool, applies four rewrites and returns the new
 * bytecode. Each rewrite renames the original method to name$SentryProxy and adds a copy under the
 * original name. The copy's body checks HbaseCollector.isEnabled and delegates with all arguments.
 * In a finally block it reports to the TableStats object that HbaseCollector.onTableStart returned
 * before the call.
 */
package com.netease.sentry.javaagent.collector.plugin.hbase;

import com.netease.sentry.javaagent.collector.AgentLog;
import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class HtableTransformer implements NamedTransformer {
	private static Logger log = CollectorLogFactory
			.getLogger(HtableTransformer.class);
	/**
	 * Slash-separated internal name of the single class this transformer rewrites; getNames
	 * returns it as a one-element set built fresh on each call.
	 */
	private String htable = "org/apache/hadoop/hbase/client/HTable";

	@Override
	public Set<String> getNames() {
		Set<String> set = new HashSet<String>();
		set.add(htable);
		return set;
	}
	@Override
	public byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws Exception {
		log.info("*********Hbase[HTable]...start*********");
		// The version comes from the jar holding the class being loaded, so the recorded client
		// version matches the HBase library actually in use; this runs, and the collector is
		// registered, on every transform of the class.
		String version = Util.getJarVersionFromProtectionDomain(protectionDomain);
		HbaseCollector.setClientVersion(version);
		CollectorsToRegister.register(HbaseCollector.hbaseCollector.getCollectorName());
	    // The pool must resolve HBase types such as Put, Get, Result and KeyValue that the
	    // rewrites and generated bodies name; pool.get throws when a type cannot be found, which
	    // aborts the whole transform.
	    ClassPool pool = ClassPool.getDefault();
	    InputStream ins = new ByteArrayInputStream(classfileBuffer);
	    CtClass cc  = pool.makeClass(ins);
	    // Each rewrite finds its target by original name and parameter types. The wrapper it adds
	    // keeps that name, but the later put(List) and get(List) lookups still reach the untouched
	    // originals because their parameter types differ.
	    modifyPut(cc, pool);
	    modifyPutList(cc, pool);
	    modifyGet(cc, pool);
	    modifyGetList(cc, pool);
	    // toBytecode freezes the CtClass; defrost unfreezes it so the pooled class can be modified
	    // again if it is transformed a second time.
	    byte[] bb = cc.toBytecode();
	    cc.defrost();
	    log.info("********Hbase[HTable]...end*********");
	    return bb;
	}
	
	/**
	 * Wraps put(Put) so each single put records one write, its time, row key bytes and cell count
	 * against the table's stats.
	 */
	private void modifyPut(CtClass cc, ClassPool pool) throws Exception {
		CtClass param = pool.get("org.apache.hadoop.hbase.client.Put");  
		CtMethod oldMethod = cc.getDeclaredMethod("put", new CtClass[]{param});
		// The copy is taken before the rename, so it keeps the name put and the same signature;
		// put(Put) and put(List) both end up as put$SentryProxy, which can coexist because their
		// parameter lists differ.
		CtMethod newMethod = CtNewMethod.copy(oldMethod, cc, null);
		String oldMethodNewName = oldMethod.getName() + "$SentryProxy";
		oldMethod.setName(oldMethodNewName);
		String hbaseCollector = HbaseCollector.class.getName();
		String hTableStats = TableStats.class.getName();
		StringBuilder s = new StringBuilder();
		String agentLog = AgentLog.class.getName();
		s.append("{");
		// When the collector is disabled, the generated code delegates straight to the renamed
		// original, using $$ to pass all arguments, and records nothing.
		s.append("boolean enable = " + hbaseCollector + ".isEnabled();");
		s.append("if(!enable){");
			s.append("return " + oldMethodNewName + "($$);");
		s.append("}else{");
		    // Stats are fetched before the call, keyed by the HTable's tableName field. st may be
		    // null, and then every stats call in the finally block is skipped.
		    s.append(hTableStats + " st=" + hbaseCollector +".onTableStart(tableName.getNameAsString());");
		    s.append("long start=System.nanoTime();");
		    s.append("Throwable ex = null;");
		    s.append("try{");
			   s.append("return " + oldMethodNewName + "($$);");
		    s.append("}catch(Throwable e){");
		    	s.append("ex=e;");
		    	// Rethrowing leaves the caller's exception unchanged. ex is kept so the finally
		    	// block can report it, and it stays null when the call succeeds.
		    	s.append("throw e;");
	        s.append("}finally{");
	           // This inner try/catch sends any failure in the stats code only to AgentLog, so it
	           // never replaces the delegated call's return value or exception.
	           s.append("try{");
		           s.append("long usedTime = System.nanoTime()-start;");
	               s.append("if(null != st){");
		              s.append("st.writeCountIncrement();");
	                  s.append("st.writeTimeCost(usedTime);");
	                  s.append("if(null != $1){");
	                    s.append("if(null != $1.getRow()){");
		                   // Only the row key length is counted as written bytes. For example, a
		                   // Put whose row is 5 bytes adds 5.
		                   s.append("st.writeBytes($1.getRow().length);");
                        s.append("}");
	                  s.append("}");
	                  // A single put always counts as one column, and its cell count is taken from
	                  // Put.size().
	                  s.append("st.writeCellIncrement($1.size());");
	                  s.append("st.writeColumnIncrement(1);");
	                  s.append("st.onWriteException(ex);");
	               s.append("}");
	           s.append("}catch(Throwable e){");
	              s.append(agentLog+".info(e.getMessage());");
	           s.append("}");
	        s.append("}");
		    s.append("}");
		s.append("}");
		newMethod.setBody(s.toString());
		cc.addMethod(newMethod);  
	}
	
	/**
	 * Wraps put(List) so a batch put records one write call and its time, plus totals summed over
	 * every Put in the list.
	 */
	private void modifyPutList(CtClass cc, ClassPool pool) throws Exception {
		CtClass param = pool.get("java.util.List");  
		CtMethod oldMethod = cc.getDeclaredMethod("put", new CtClass[]{param});
		CtMethod newMethod = CtNewMethod.copy(oldMethod, cc, null);
		String oldMethodNewName = oldMethod.getName() + "$SentryProxy";
		oldMethod.setName(oldMethodNewName);
		String hbaseCollector = HbaseCollector.class.getName();
		String hTableStats = TableStats.class.getName();
		StringBuilder s = new StringBuilder();
		String agentLog = AgentLog.class.getName();
		s.append("{");
		s.append("boolean enable = " + hbaseCollector + ".isEnabled();");
		s.append("if(!enable){");
			s.append("return " + oldMethodNewName + "($$);");
		s.append("}else{");
		    s.append(hTableStats + " st=" + hbaseCollector +".onTableStart(tableName.getNameAsString());");
		    s.append("long start=System.nanoTime();");
		    s.append("Throwable ex = null;");
		    s.append("try{");
			   s.append("return " + oldMethodNewName + "($$);");
		    s.append("}catch(Throwable e){");
		    	s.append("ex=e;");
		    	s.append("throw e;");
	        s.append("}finally{");
	           s.append("try{");
		           s.append("long usedTime = System.nanoTime()-start;");
	               s.append("if(null != st){");
	                 s.append("if($1 instanceof java.util.List){");
	                   s.append("java.util.List lp = (java.util.List)$1;");
	                   s.append("long headpSize=0l;int cellSize=0; int columnSize=0;");
	                   // Elements that are not Put are skipped. For example, Puts with rows of 3
	                   // and 5 bytes holding 2 and 1 cells give writeBytes(8),
	                   // writeCellIncrement(3) and writeColumnIncrement(2).
	                   s.append("for(int i=0;i<lp.size();i++){");
	                     s.append("if(lp.get(i) instanceof org.apache.hadoop.hbase.client.Put){");
	                     s.append("columnSize=columnSize+1;");
	                        s.append("org.apache.hadoop.hbase.client.Put p = (org.apache.hadoop.hbase.client.Put)lp.get(i);");
	                        s.append("headpSize=headpSize+p.getRow().length;");
	                        s.append("cellSize=cellSize+p.size();");
	                     s.append("}");
	                   s.append("}");
	                   s.append("st.writeBytes(headpSize);");
	                   s.append("st.writeCellIncrement(cellSize);");
	                   s.append("st.writeColumnIncrement(columnSize);");
	                 s.append("}");
		              // Count and time are recorded once per batch call, whatever the list size.
		              s.append("st.writeCountIncrement();");
	                  s.append("st.writeTimeCost(usedTime);");
	                  s.append("st.onWriteException(ex);");
	               s.append("}");
	           s.append("}catch(Throwable e){");
	              s.append(agentLog+".info(e.getMessage());");
	           s.append("}");
	        s.append("}");
		    s.append("}");
		s.append("}");
		newMethod.setBody(s.toString());
		cc.addMethod(newMethod);  
	}
	
	/**
	 * Wraps get(Get) so each read records its count, time, any exception and, for a Result, its
	 * cells and value bytes.
	 */
	private void modifyGet(CtClass cc, ClassPool pool) throws Exception {
		CtClass param = pool.get("org.apache.hadoop.hbase.client.Get");
		CtMethod oldMethod = cc.getDeclaredMethod("get", new CtClass[]{param});
		CtMethod newMethod = CtNewMethod.copy(oldMethod, cc, null);
		String oldMethodNewName = oldMethod.getName() + "$SentryProxy";
		oldMethod.setName(oldMethodNewName);
		String hbaseCollector = HbaseCollector.class.getName();
		String hTableStats = TableStats.class.getName();
		String agentLog = AgentLog.class.getName();
		StringBuilder s = new StringBuilder();
		s.append("{");
		s.append("boolean enable = " + hbaseCollector + ".isEnabled();");
		s.append("if(!enable){");
			s.append("return " + oldMethodNewName + "($$);");
		s.append("}else{");
		    s.append(hTableStats + " st=" + hbaseCollector + ".onTableStart(tableName.getNameAsString());");
		    s.append("long start=System.nanoTime();");
		    // r is declared outside the try so the finally block can inspect the returned value;
		    // $r casts it back to the method's declared return type.
		    s.append("Object r = null;");
	        s.append("Throwable ex = null;");
	        s.append("try{");
	           s.append("r = " + oldMethodNewName + "($$);");
	           s.append("return ($r)r;");
	        s.append("}catch(Throwable e){");
	           s.append("ex=e;");
	           s.append("throw e;");
	        s.append("}finally{");
	          s.append("try{");
		          s.append("long used = System.nanoTime()-start;");
		          s.append("if(null != st){");
		            // If the call throws, r stays null, so only the exception, count and time are
		            // recorded, with no column, cell or byte counts.
		            s.append("st.onReadException(ex);");
		            s.append("st.readCountIncrement();");
		            s.append("st.readTimeUsed(used);");
		            s.append("long cellLen=0;");
		            s.append("if(null != r){");
		              s.append("st.readColumnIncrement(1);");
		              s.append("if(r instanceof org.apache.hadoop.hbase.client.Result){");
		                s.append("org.apache.hadoop.hbase.client.Result rr = (org.apache.hadoop.hbase.client.Result)r;");
		                // For example, a Result with three cells whose values are 4, 6 and 0 bytes
		                // long gives readCellIncrement(3) and readBytes(10).
		                s.append("org.apache.hadoop.hbase.Cell[] cs = rr.rawCells();");
		                s.append("if(null != cs){");
		                  s.append("st.readCellIncrement(cs.length);");
		                  s.append("for(int i=0;i<cs.length;i++){");
		                    // Only KeyValue cells add value bytes; other Cell types are still
		                    // included in the cell count but contribute no bytes.
		                    s.append("if(cs[i] instanceof org.apache.hadoop.hbase.KeyValue){");
		                      s.append("org.apache.hadoop.hbase.KeyValue kv = (org.apache.hadoop.hbase.KeyValue)cs[i];");
		                      s.append("cellLen+=kv.getValueLength();");
		                    s.append("}");
		                  s.append("}");
		                  s.append("st.readBytes(cellLen);");
		                s.append("}");
		              s.append("}");
		            s.append("}");
		          s.append("}");
		          s.append("}catch(Throwable e){");
		            s.append(agentLog+".info(e.getMessage());");
		          s.append("}");
	            s.append("}");
		    s.append("}");
        s.append("}");
		newMethod.setBody(s.toString());
		cc.addMethod(newMethod);
	}
	
	/**
	 * Wraps get(List), summarising the returned Result[] with one column per result.
	 */
	private void modifyGetList(CtClass cc,ClassPool pool) throws Exception {
		CtClass param = pool.get("java.util.List");
        CtMethod oldMethod = cc.getDeclaredMethod("get",new CtClass[]{param});
        CtMethod newMethod = CtNewMethod.copy(oldMethod,cc,null);
        String oldMethodNewName = oldMethod.getName()+"$SentryProxy";
        oldMethod.setName(oldMethodNewName);
		String hbaseCollector = HbaseCollector.class.getName();
		String hTableStats = TableStats.class.getName();
		String agentLog = AgentLog.class.getName();
        StringBuilder s =new StringBuilder();
        s.append("{");
        s.append("boolean enable = " + hbaseCollector + ".isEnabled();");
        s.append("if(!enable){");
        s.append("return ").append(oldMethodNewName).append("($$);");
        s.append("}else{");
        s.append(hTableStats + " st=" + hbaseCollector + ".onTableStart(tableName.getNameAsString());");
        s.append("long start=System.nanoTime();");
        s.append("Object r = null;");
        s.append("Throwable ex = null;");
        s.append("try{");
          s.append("r = " + oldMethodNewName + "($$);");
          s.append("return ($r)r;");
        s.append("}catch(Throwable e){");
          s.append("ex = e;");
          s.append("throw e;");
        s.append("}finally{");
          s.append("try{");
            s.append("long used = System.nanoTime()-start;");
            s.append("if(null !=st){");
              s.append("st.onReadException(ex);");
              s.append("st.readCountIncrement();");
              s.append("st.readTimeUsed(used);");
              s.append("long cellLen=0;");
              s.append("if(null != r){");
                s.append("if(r instanceof org.apache.hadoop.hbase.client.Result[]){");
                  s.append("org.apache.hadoop.hbase.client.Result[] lst = (org.apache.hadoop.hbase.client.Result[])r;");
                  s.append("st.readColumnIncrement(lst.length);");
                  s.append("long cellLen=0;");
                  s.append("for(int i=0;i<lst.length;i++){");
                    s.append("org.apache.hadoop.hbase.client.Result r = lst[i];");
                    // Cells are counted per Result, while value bytes are summed across all
                    // results and reported once. For example, results with value lengths {3} and
                    // {2,2} give readCellIncrement(1), readCellIncrement(2) and readBytes(7).
                    s.append("org.apache.hadoop.hbase.Cell[] cs = r.rawCells();");
                    s.append("if(null != cs){");
                      s.append("st.readCellIncrement(cs.length);");
                      s.append("for(int i=0;i<cs.length;i++){");
                        s.append("if(cs[i] instanceof org.apache.hadoop.hbase.KeyValue){");
                          s.append("org.apache.hadoop.hbase.KeyValue kv = (org.apache.hadoop.hbase.KeyValue)cs[i];");
                          s.append("cellLen+=kv.getValueLength();");
                        s.append("}");
                     s.append("}");
                    s.append("}");
                  s.append("}");
                  s.append("st.readBytes(cellLen);");
                s.append("}");
              s.append("}");
	        s.append("}");
	       s.append("}catch(Throwable e){");
	         s.append(agentLog + ".info(e.getMessage());");
	       s.append("}");
	      s.append("}");
	    s.append("}");
	s.append("}");
        newMethod.setBody(s.toString());
        cc.addMethod(newMethod);
	}
}
