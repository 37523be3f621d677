/*
 * Supplies the DdbAbsStatementTransformer hooks for DBPreparedStatement: the methods to enhance
 * and a Javassist expression that yields the statement's SQL text.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.ddb;

import com.netease.sentry.javaagent.collector.util.CollectionUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class DdbPreStatementTransformer extends DdbAbsStatementTransformer {

    /**
     * Selects only the no-argument executeQuery and executeUpdate. getDeclaredMethod throws if
     * either one is absent, so the exception reaches the caller.
     */
    @Override
    List<CtMethod> getEnhanceMethods(CtClass ctClass, ClassLoader classLoader) throws Exception {
        //com.netease.backend.db.DBPreparedStatement
        return Arrays.asList(ctClass.getDeclaredMethod("executeQuery", new CtClass[0]),
                ctClass.getDeclaredMethod("executeUpdate", new CtClass[0]));
    }

    /**
     * A prepared statement keeps its SQL on the instance, so the getter is called on this instead
     * of reading an argument.
     */
    @Override
    String getSqlGetterCode(CtMethod ctMethod) throws Exception {
        return  "this.getOriginalSQL();";
    }

    @Override
    public Set<String> getNames() {
        // The class name uses the internal slash-separated form.
        return CollectionUtil.asSet("com/netease/backend/db/DBPreparedStatement");
    }

}
