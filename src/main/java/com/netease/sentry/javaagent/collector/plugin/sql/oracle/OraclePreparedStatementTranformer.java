/*
 * Applies the base transformer to the driver's OraclePreparedStatement class, passing
 * "getOriginalSql()" so the generated code reads the SQL from the statement itself. Each hook
 * checks the method's shape before calling enhanceMethod: it must be public, take no parameters
 * and return the type the hook expects. Overloads that take arguments are left unchanged.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class OraclePreparedStatementTranformer extends OracleAbstractBaseTransformer implements NamedTransformer {
    private static Logger LOG = CollectorLogFactory.getLogger(OraclePreparedStatementTranformer.class);
    /**
     * Holds the slash-separated internal class name that this transformer handles.
     */
    Set<String> set = new HashSet<String>();

    public OraclePreparedStatementTranformer() {
        set.add("oracle/jdbc/driver/OraclePreparedStatement");
    }

    @Override
    public Set<String> getNames() {
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws
            Exception {
        LOG.info("into OraclePreparedStatementTranformer transfomer,loader=" + loader);
        // The string is Java source evaluated on the statement instance inside the generated body,
        // not SQL.
        byte[] bb = transform(loader, classfileBuffer, "getOriginalSql()");
        LOG.info("into OraclePreparedStatementTranformer transfomer end");
        return bb;
    }

    @Override
    public void addInterceptorForExecuteUpdate(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws Exception {
        // Skipping non-public methods also guarantees that the modifier arithmetic in
        // generateNewCtMethod finds the PUBLIC flag set.
        if (!Modifier.isPublic(originMethod.getModifiers())) {
            return;
        }
        CtClass[] paramTypes = originMethod.getParameterTypes();
        // Only no-argument methods qualify; for example, executeUpdate() is wrapped while
        // executeUpdate(String) is skipped.
        if (paramTypes != null && paramTypes.length != 0) {
            return;
        }
        // The return type must be primitive int, matching the "int" passed to enhanceMethod, or
        // the generated body would not compile.
        if (!originMethod.getReturnType().equals(CtClass.intType)) {
            return;
        }
        enhanceMethod(originMethod, loader, clazz, "int");
        LOG.info("Interceptor added for prepareStatement executeUpdate :" + clazz.getName() + "." +
                originMethod.getName() + JavassistUtil.getMethdParameterInfo(originMethod.getSignature()));
    }

    @Override
    public void addInterceptorForExecute(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws Exception {
        if (!Modifier.isPublic(originMethod.getModifiers())) {
            return;
        }
        CtClass[] paramTypes = originMethod.getParameterTypes();
        if (paramTypes != null && paramTypes.length != 0) {
            return;
        }

        // Unlike the executeUpdate hook, a mismatched return type here is logged as severe before
        // the method is skipped.
        if (!originMethod.getReturnType().equals(CtClass.booleanType)) {
            LOG.severe("result type is not boolean" + originMethod.getLongName());
            return;
        }
        enhanceMethod(originMethod, loader, clazz, "boolean");
        LOG.info("Interceptor added for prepareStatement executeUpdate :" + clazz.getName() + "." +
                originMethod.getName() + JavassistUtil.getMethdParameterInfo(originMethod.getSignature()));
    }

    @Override
    public void addInterceptorForExecuteQuery(CtMethod originMethod, ClassLoader loader, CtClass clazz) throws Exception {
        if (!Modifier.isPublic(originMethod.getModifiers())) {
            return;
        }
        CtClass[] paramTypes = originMethod.getParameterTypes();
        if (paramTypes != null && paramTypes.length != 0) {
            return;
        }
        // A reference type is compared by name, so a method declared to return a subtype of
        // ResultSet does not match and is skipped.
        if (!originMethod.getReturnType().getName().equals("java.sql.ResultSet")) {
            LOG.severe("result type is not java.sql.ResultSet" + originMethod.getLongName());
            return;
        }
        enhanceMethod(originMethod, loader, clazz, "java.sql.ResultSet");
        LOG.info("Interceptor added for prepareStatement executeUpdate :" + clazz.getName() + "." +
                originMethod.getName() + JavassistUtil.getMethdParameterInfo(originMethod.getSignature()));
    }
}
