/*
 * Holds the Javassist source that starts a trace at the top of EchoFilter.invoke, together with
 * the method that inserts it along with a Throwable catch and a finally-style cleanup. The
 * inserted code only starts tracing when the global trace switch and ProviderCollector.traceEnable
 * both allow it for the invoked interface and method. It also requires the caller to have sent
 * both a trace id and a path id as attachments. Any failure inside that block is swallowed, so
 * tracing problems never change the result of the call.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.provider;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.trace.Header;
import com.netease.sentry.javaagent.trace.Profiler;
import com.netease.sentry.javaagent.trace.TraceId;
import com.netease.sentry.javaagent.trace.enhance.TraceEnhance;

public class EchoFilterTransformerForTrace {

    /**
     * Built once in the static initializer, this string is inserted as-is into every rewritten
     * invoke method.
     */
    private static final String echoFiltercode;

    static {
        StringBuilder code = new StringBuilder(721);
        code.append("{");
        code.append("try{");
        code.append("String clname=$1.getInterface().getName();");
        code.append("if(" + ConfigManager.fullClassName + ".isTraceEnable() && " + ProviderCollector.fullClassName
                + ".traceEnable(clname,$2.getMethodName())){");
        code.append("java.util.Map attach =$2.getAttachments();");
        code.append("if(null != attach){");
        code.append("String id = (String)attach.get(\"" + Header.TRACE_ID + "\");");
        code.append("String path = (String)attach.get(\"" + Header.PATH_ID + "\");");
        // The trace is only joined when both the id and the path arrive; a caller that sends just
        // one of them starts no trace.
        code.append("if(null != id && null != path){");
        code.append(TraceId.classFullName + " tid = new " + TraceId.classFullName + "(id,path);");
        code.append(Profiler.classFullName + ".setTraceId(tid);");
        code.append(Profiler.classFullName + ".start(clname,\"" + ProviderCollector.collectorName + "\",tid);");
        code.append("}");
        code.append("}");
        code.append("}"); // if end
        code.append("}catch(Throwable ee){}");
        code.append("}");

        echoFiltercode = code.toString();
    }

    public static void main(String[] args) {
        System.out.println(echoFiltercode.length());
    }

    public static void enhanceTraceCode(CtMethod originMethod, CtClass clazz, ClassPool pool)
            throws CannotCompileException, NotFoundException {
        // When tracing is off the method is left untouched, so no catch or after-code is added at
        // all.
        if (!ConfigManager.trace) {
            return;
        }
        originMethod.insertBefore(echoFiltercode);
        originMethod.addCatch(TraceEnhance.throwCatch, pool.get("java.lang.Throwable"), "ex");
        // Passing true makes the cleanup run as a finally block, so resources are released both
        // when invoke returns normally and when it throws.
        originMethod.insertAfter(TraceEnhance.releaseAndCleanResource, true);
    }

}
