/*
 * Builds Javassist source snippets as strings and injects them into instrumented methods, so that
 * a call on a thread with a trace id opens a Profiler entry, records what it throws and releases
 * the entry on exit. methodTrace inserts the entry code before the body, a Throwable catch that
 * records and rethrows, and release code after it. mysqlTrace does the same without the catch.
 * Every snippet first checks Profiler.getTraceId(), so threads with no trace id run the bodies
 * unchanged.
 */
package com.netease.sentry.javaagent.trace.enhance;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.trace.Entry;
import com.netease.sentry.javaagent.trace.Profiler;
import com.netease.sentry.javaagent.trace.TraceContext;
import com.netease.sentry.javaagent.trace.TraceInfoCollector;

import java.util.Stack;

/**
 * description: 追踪agent增强点增加通用方法
 */
public class TraceEnhance {
    public static final String releaseAndCleanResource = releaseAndCleanResource();
    public static final String release = release();
    public static final String throwCatch = throwCatch();
    /**
     * Both %s values are pasted into source: here the resource is wrapped in quotes and becomes a
     * string literal, while in entry_field_format it is left bare and compiled as an expression,
     * e.g. "$1" gives enter($1,"mysqlCollector").
     */
    public static final String entry_format = "{if(null != " + Profiler.classFullName + ".getTraceId()){" + Profiler.classFullName + ".enter(\"%s\",\"%s\");}}";
    public static final String entry_field_format = "{if(null != " + Profiler.classFullName + ".getTraceId()){" + Profiler.classFullName + ".enter(%s,\"%s\");}}";


    /**
     * Releases the current entry, and once the root entry reports itself released, attaches the
     * non-empty TraceContext attributes, passes it to TraceInfoCollector and clears Profiler and
     * TraceContext state. Any Throwable is swallowed so tracing can never fail the host method.
     */
    private static String releaseAndCleanResource() {
        StringBuilder code = new StringBuilder(613);
        code.append("try{");
        code.append("if(null != " + Profiler.classFullName + ".getTraceId()){");
        code.append(Profiler.classFullName + ".release();");
        code.append(Entry.classFullName + " rootEntry = " + Profiler.classFullName + ".getEntry();");
        code.append("if(null !=rootEntry && rootEntry.isReleased()){");
        code.append("java.util.Map att = " + TraceContext.classFullName + ".getAttributes();");
        code.append("if(null != att && !att.isEmpty()){");
        code.append("rootEntry.setAttachment(att);");
        code.append("}");
        code.append(TraceInfoCollector.classFullName + ".addEntry(rootEntry);");
        code.append(Profiler.classFullName + ".cleanAll();");
        code.append(TraceContext.classFullName + ".clean();");
        code.append("}");
        code.append("}");
        code.append("}catch(Throwable ee){}");
        return code.toString();
    }

    private static String release() {
        StringBuilder code = new StringBuilder(126);
        code.append("{if(null != " + Profiler.classFullName + ".getTraceId()){");
        code.append(Profiler.classFullName + ".release();}}");
        return code.toString();
    }


    /**
     * Catch body. A throwable is pushed and set on the current entry only when it differs from the
     * stack top, so one exception passing up through several traced frames is recorded once. With
     * an empty stack it is always recorded. It is always rethrown, so the host method behaves as
     * before.
     */
    private static String throwCatch() {
        StringBuilder code = new StringBuilder(452);
        String stackClass = Stack.class.getName();
        code.append("{");
        code.append("if(null != " + Profiler.classFullName + ".getTraceId()){");
        code.append(stackClass + " stack=" + Profiler.classFullName + ".getStackThrowable();");
        code.append(Entry.classFullName + " entry=" + Profiler.classFullName + ".getCurrentEntry();");
        code.append("if(null != stack && stack.size()>0 && null != entry){");
        code.append("Throwable e = (Throwable)stack.peek();");
        // ex is the variable name given to addCatch in methodTrace; the two must match or the
        // snippet will not compile.
        code.append("if(!ex.equals(e)){");
        code.append("stack.push(ex);entry.setThrowable(ex);}");
        code.append("}else if(null != stack && null != entry){");
        code.append("entry.setThrowable(ex);");
        code.append("stack.push(ex);");
        code.append("}}");
        code.append("throw ex;");
        code.append("}");
        return code.toString();
    }

    private static String entry(String resource, String type) {
        return String.format(entry_format, resource, type);
    }

    private static String entryField(String field, String type) {
        return String.format(entry_field_format, field, type);
    }


    public static void methodTrace(String resource, String type, CtMethod originMethod, ClassPool pool) throws CannotCompileException, NotFoundException {
        // With tracing off the method is left unmodified.
        if (!ConfigManager.trace) {
            // 未开启trace
            return;
        }
        originMethod.insertBefore(entry(resource, type));
        originMethod.addCatch(throwCatch, pool.get("java.lang.Throwable"), "ex");
        // asFinally true makes release run on exceptional exit as well as on normal return,
        // keeping enter and release calls paired.
        originMethod.insertAfter(release, true);
    }

    public static void mysqlTrace(CtMethod originMethod, String field) throws CannotCompileException {
        if (!ConfigManager.trace) {
            // 未开启trace
            return;
        }
        originMethod.insertBefore(entryField(field, "mysqlCollector"));
        originMethod.insertAfter(release, true);
    }

}
