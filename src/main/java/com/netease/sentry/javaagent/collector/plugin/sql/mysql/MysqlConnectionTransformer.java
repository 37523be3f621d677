/*
 * Javassist transformer for the ConnectionImpl classes of both MySQL driver generations. On load
 * it registers the collector when the MySQL interceptor is on and records the driver version of
 * the jar. It then adds an int id field defaulting to -1 plus a getter for it. Each eligible
 * constructor gets appended code that registers the target string in CONNECTION_TARGET_MAP, stores
 * the returned id and reports creation. close gets prepended code that reports destruction. The
 * rewritten bytes are returned.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MysqlConnectionTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(MysqlConnectionTransformer.class);

    @Override
    public Set<String> getNames() {
        // Internal slash-form names, which are the prefixes Helper.decideMysqlVersion recognizes.
        Set<String> set = new HashSet<String>();
        set.add("com/mysql/jdbc/ConnectionImpl");
        set.add("com/mysql/cj/jdbc/ConnectionImpl");
        return set;
    }



    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer)throws Exception {
        LOG.info("into MysqlConnectionTransformer,loader="+loader);
        // Collector registration depends on the config flag, but the class is rewritten either
        // way.
        if (ConfigManager.isMysqlInterceptorOn()) {
            CollectorsToRegister.register(MysqlCollector.instance.getCollectorName());
        }
        //init driverVersion
        String driverVersion = Util.getJarVersionFromProtectionDomain(protectionDomain);
        MysqlCollector.setDriverVersion(driverVersion);

        ClassPool pool = ClassPool.getDefault();

        InputStream ins=new ByteArrayInputStream(classfileBuffer);
        // Built from the bytes handed to the transformer, not looked up in the pool's class path.
        CtClass cc= pool.makeClass(ins);


        // The -1 default stays in place for constructors that are not instrumented, and
        // MysqlCollector ignores negative ids.
        CtField enameField=CtField.make("private int sentry_connection_id=-1;", cc);
        cc.addField(enameField);
        LOG.info("added  field sentry_connection_id sucessfully!");
        // A public accessor, because the added field is private.
        CtMethod m= CtMethod.make("public int getSentryConnectionId() { return this.sentry_connection_id; }", cc);
        cc.addMethod(m);
        LOG.info("added  method getSentryConnectionId() sucessfully!");
            
        CtConstructor[] constructors = cc.getConstructors();
        for(CtConstructor c:constructors){
            modifyConstructor(c,cc,loader);
            LOG.log(Level.INFO,"interceptor added for constructor:"+c);
        }

        // Only a close declared in this class itself is considered.
        CtMethod method = cc.getDeclaredMethod("close");
        if(method!=null){
            modifyCloseMethodIfOpen(method,cc);
        }else{
            LOG.log(Level.SEVERE,"close method not exists:"+className);
        }


        byte[] bb=cc.toBytecode();
        // toBytecode freezes the CtClass; defrost allows it to be modified again.
        cc.defrost();
        return bb;
    }


    private void modifyConstructor(CtConstructor constructor,CtClass clazz,ClassLoader loader) throws CannotCompileException, NotFoundException, ClassNotFoundException{
        String helperClassName = Helper.class.getName();
        StringBuilder sb=new StringBuilder("{");
        // The driver generation is decided from the dotted class name: V5 reads the connection's
        // own orig* fields, and V6 reads host, port and database from the first constructor
        // argument ($1).
        MysqlVersion mysqlVersion= Helper.decideMysqlVersion(clazz.getName());
        if(mysqlVersion ==MysqlVersion.V5_PLUS){
            // Every V5 constructor gets this code, so each one must see the three orig* fields or
            // Javassist raises CannotCompileException.
            sb.append("String dbName ="+helperClassName+".getDbName(this.origHostToConnectTo,this.origPortToConnectTo,this.origDatabaseToConnectTo);"); 
        }else{
            // only constructors taking a HostInfo as first argument are instrumented
            CtClass[] paramTypes =  constructor.getParameterTypes();
            if(paramTypes.length<=0 || !paramTypes[0].getName().endsWith("HostInfo")) {
                return;
            }
            sb.append("String dbName ="+helperClassName+".getDbName($1.getHost(),$1.getPort(),$1.getDatabase());");
        }
        // The id returned by registerResource becomes the index into MysqlConnectionAggregator's
        // stats array.
        sb.append("this.sentry_connection_id=" + helperClassName + ".CONNECTION_TARGET_MAP.registerResource(dbName);");
        sb.append(MysqlCollector.class.getName() +".onConnectionCreated(this.sentry_connection_id);");
        sb.append("}");
        // With asFinally false, the code runs only on normal return, so a constructor that throws
        // is never counted as created.
        constructor.insertAfter(sb.toString(),false);
        LOG.info("added  ConnectionImpl.ConnectionImpl constructor interceptor successfully");
    }

    private void modifyCloseMethod(CtMethod method,CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException{
        StringBuilder sb=new StringBuilder();
        // Runs on every close call, so closing the same connection twice reports destruction
        // twice.
        sb.append("{ "+ MysqlCollector.class.getName() + ".onConnectionDestoyed(this.sentry_connection_id); }");
        method.insertBefore(sb.toString());
        LOG.info("added  ConnectionImpl.ConnectionImpl close method interceptor successfully");
    }
    // only reports the destruction when the connection is not already closed
    private void modifyCloseMethodIfOpen(CtMethod method,CtClass clazz) throws CannotCompileException, NotFoundException, ClassNotFoundException{
        // Throws when the class itself declares no isClosed, and that case falls back to the
        // unconditional hook.
        try {
            clazz.getDeclaredMethod("isClosed");
        } catch (Exception e) {
            LOG.info("warn:can not found isClose() method in ConnectionImpl.");
            modifyCloseMethod(method,clazz);
            return;
        }
        StringBuilder sb=new StringBuilder();
        sb.append("{");
        // Because the check runs before close does its work, two close calls on one connection
        // yield a single destroyed count.
        sb.append("if(!isClosed()){");
        sb.append(MysqlCollector.class.getName() + ".onConnectionDestoyed(this.sentry_connection_id);}");
        sb.append("}");
        method.insertBefore(sb.toString());
        LOG.info("added  ConnectionImpl.ConnectionImpl close method interceptor successfully");
    }
}// end of MysqlConnectionTransformer
