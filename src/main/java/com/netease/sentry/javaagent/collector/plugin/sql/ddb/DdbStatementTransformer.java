/*
 * Supplies the DdbAbsStatementTransformer hooks for DBStatement: it picks doExecute(String,
 * boolean, boolean) as the method to enhance and uses that method's first argument as the SQL
 * text.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.ddb;

import com.netease.sentry.javaagent.collector.util.CollectionUtil;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DdbStatementTransformer extends DdbAbsStatementTransformer {

    @Override
    List<CtMethod> getEnhanceMethods(CtClass ctClass, ClassLoader classLoader) throws Exception {
        // The parameter types are resolved through the given class loader, so the lookup matches
        // only the exact (String, boolean, boolean) overload.
        return Collections.singletonList(ctClass.getDeclaredMethod("doExecute",
                JavassistUtil.getCtClasses(classLoader, "java.lang.String", CtClass.booleanType, CtClass.booleanType)));
    }

    @Override
    String getSqlGetterCode(CtMethod ctMethod) throws Exception {
        // In Javassist source, $1 is the first parameter of the enhanced method, here the SQL
        // string passed to doExecute.
        return "$1;";
    }

    @Override
    public Set<String> getNames() {
        return CollectionUtil.asSet("com/netease/backend/db/DBStatement");
    }
}
