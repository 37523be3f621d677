/*
 * Times each call to the HBase client scanner's next method and records read statistics per table.
 * The original next is renamed to next$SentryProxy, and a copy keeping the name next gets a new
 * body. That body calls the renamed method directly when HbaseCollector is disabled. Otherwise it
 * fetches the table's TableStats and measures elapsed nanoseconds. It then records the count,
 * time, errors and the size of any returned Result.
 */
package com.netease.sentry.javaagent.collector.plugin.hbase;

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
import java.util.logging.Logger;

public class ClientScannerTransformer implements NamedTransformer {

    private static Logger log = CollectorLogFactory.getLogger(ClientScannerTransformer.class);

    private static String clientScanner = "org/apache/hadoop/hbase/client/ClientScanner";

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add(clientScanner);
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer)
            throws Exception {
        log.info("********Hbase[ClientScanner]...start**********");
        // Uses the default pool, not one tied to the loader passed in.
        ClassPool pool = ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        modeifyNextMethod(cc);
        byte[] bb = cc.toBytecode();
        cc.defrost();
        log.info("********Hbase[ClientScanner]...end**********");
        return bb;
    }

    private void modeifyNextMethod(CtClass cc) throws Exception {
        CtMethod oldMethod = cc.getDeclaredMethod("next");
        // The copy is taken before the rename, so it keeps the name next and the original
        // signature.
        CtMethod newMethod = CtNewMethod.copy(oldMethod, cc, null);
        String oldMethodNewName = oldMethod.getName() + "$SentryProxy";
        // Renaming frees the name next for the wrapper while keeping the old body reachable as
        // next$SentryProxy.
        oldMethod.setName(oldMethodNewName);
        String hbaseCollector = HbaseCollector.class.getName();
        String hTableStats = TableStats.class.getName();
        StringBuilder s = new StringBuilder();
        s.append("{");
        s.append("boolean enable = " + hbaseCollector + ".isEnabled();");
        s.append("if(!enable){");
        // $$ forwards every argument unchanged to the renamed original.
        s.append("return " + oldMethodNewName + "($$);");
        s.append("}else{");
        // Reads the scanner's own tableName field; a blank name makes onTableStart return null.
        s.append(hTableStats + " st=" + hbaseCollector + ".onTableStart(tableName.getNameAsString());");
        s.append("long start=System.nanoTime();");
        s.append("Object r = null;");
        s.append("try{");
        s.append("r = " + oldMethodNewName + "($$);");
        // ($r) casts the boxed result back to next's declared return type.
        s.append("return ($r)r;");
        s.append("}catch(Throwable e){");
        s.append("if(null != st){st.onReadException(e);}");
        // The exception is recorded and then rethrown, so callers see the same failure as without
        // the hook.
        s.append("throw e;");
        s.append("}finally{");
        // The inner catch swallows any throwable raised while recording, so bookkeeping never
        // replaces the return value or the original exception.
        s.append("try{");
        s.append("long used = System.nanoTime()-start;");
        s.append("st.readCountIncrement();");
        s.append("st.readTimeUsed(used);");
        s.append("long cellLen=0;");
        s.append("if(null != r){");
        // Example: a Result holding three KeyValue cells with value lengths 10, 20 and 5 adds 1
        // column, 3 cells and readBytes(35); cells that are not KeyValue count as cells but add no
        // bytes.
        s.append("if(r instanceof org.apache.hadoop.hbase.client.Result){");
        s.append("org.apache.hadoop.hbase.client.Result rr = (org.apache.hadoop.hbase.client.Result)r;");
        s.append("org.apache.hadoop.hbase.Cell[] cs = rr.rawCells();");
        s.append("st.readColumnIncrement(1);");
        s.append("if(null != cs){");
        s.append("st.readCellIncrement(cs.length);");
        s.append("for(int i=0;i<cs.length;i++){");
        s.append("if(cs[i] instanceof org.apache.hadoop.hbase.KeyValue){");
        s.append("org.apache.hadoop.hbase.KeyValue kv = (org.apache.hadoop.hbase.KeyValue)cs[i];");
        s.append("cellLen+=kv.getValueLength();");
        s.append("}");
        s.append("}");
        s.append("st.readBytes(cellLen);");
        s.append("}");
        s.append("}");
        s.append("}");
        s.append("}catch(Throwable e){}");
        s.append("}");
        s.append("}");
        s.append("}");
        newMethod.setBody(s.toString());
        cc.addMethod(newMethod);
    }
}
