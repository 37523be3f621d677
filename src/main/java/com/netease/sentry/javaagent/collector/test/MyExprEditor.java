/*
 * Prints the declaring class name, method name and signature of each method call that javassist
 * visits when this editor is passed to an instrument call, without changing the call.
 */
package com.netease.sentry.javaagent.collector.test;

import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.expr.ExprEditor;
import com.netease.sentry.javaagent.thirdparty.javassist.expr.MethodCall;

public class MyExprEditor extends ExprEditor {

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
        // Only output goes to standard out; the call expression is left as is because replace is
        // never invoked.
        System.out.println("m.getClassName():"+m.getClassName());
        System.out.println("m.getMethodName():"+m.getMethodName());
        System.out.println("m.getSignature():"+m.getSignature());

    }
}
