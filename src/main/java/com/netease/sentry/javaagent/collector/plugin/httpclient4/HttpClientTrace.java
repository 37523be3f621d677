/*
 * When ConfigManager.trace is set, injects trace code into an HttpClient method via Javassist.
 * Code at entry opens a profiler entry named from the request URI and HTTP method and adds trace
 * id and path headers. A catch for Throwable records the exception on the current entry and
 * throwable stack, then rethrows it. A finally block releases the profiler whenever a trace id
 * exists.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.trace.Entry;
import com.netease.sentry.javaagent.trace.Header;
import com.netease.sentry.javaagent.trace.Profiler;
import com.netease.sentry.javaagent.trace.TraceId;

import java.util.Stack;

public class HttpClientTrace {
	public static void enhanceTraceCode(CtMethod method, ClassPool pool) throws CannotCompileException, NotFoundException {
		if(!ConfigManager.trace) {
			return;
		}
		StringBuilder code = new StringBuilder(466);
		// $2 is the method's second parameter, used as the request object that must offer
		// getRequestLine, getHeaders and addHeader.
		insertBefore("$2", code);
		method.insertBefore(code.toString());

		code.setLength(0);
		CtClass ec = pool.get("java.lang.Throwable");
		String stackClass = Stack.class.getName();
		code.append("if(null != " + Profiler.classFullName + ".getTraceId()){");
        code.append(stackClass+" stack=" + Profiler.classFullName + ".getStackThrowable();");
        code.append(Entry.classFullName+" entry=" + Profiler.classFullName + ".getCurrentEntry();");
    	code.append("if(null != stack && stack.size()>0 && null != entry){");
		// With a non-empty stack the exception is pushed only if the top entry differs, so a
		// throwable rethrown through nested instrumented calls is recorded once.
		code.append("Throwable e = (Throwable)stack.peek();");
		code.append("if(!ex.equals(e)){");
		code.append("stack.push(ex);entry.setThrowable(ex);}");  //the topest exception is not the same with current exception.
		// Empty stack: the exception is always set on the entry and pushed.
		code.append("}else if(null != stack && null != entry){");
		code.append("entry.setThrowable(ex);");
		code.append("stack.push(ex);");
		code.append("}}");
		// Rethrowing keeps the caller's exception behavior unchanged.
		code.append("throw ex;");
		method.addCatch(code.toString(), ec, "ex");

		code.setLength(0);
		// inserted as finally, so the profiler is released on every exit.
		code.append("{if(null != "+Profiler.classFullName+".getTraceId()){");
		code.append(Profiler.classFullName+".release();}}");
		// The true argument makes this a finally block, so it also runs after the rethrow above.
		method.insertAfter(code.toString(), true);
	}

	/**
	 * The entry name is the request URI, a dot and the HTTP method, with the literal "unkown" used
	 * when the request is not an HttpUriRequest. Headers are added only if no trace id header is
	 * present, so one set upstream is kept; the path header also needs a non-null entry.
	 */
	private static void insertBefore(String httpRequest, StringBuilder code) {
        code.append(TraceId.classFullName+" tid=" + Profiler.classFullName + ".getTraceId();");
        code.append("if(null != tid){");
    	code.append("String mt=\"unkown\";");
    	code.append("if("+httpRequest+" instanceof org.apache.http.client.methods.HttpUriRequest){");
    	code.append("org.apache.http.client.methods.HttpUriRequest cr=(org.apache.http.client.methods.HttpUriRequest)"+httpRequest+";");
    	code.append("mt=cr.getMethod();");
		code.append("}");
		code.append(Entry.classFullName+" entry=" + Profiler.classFullName + ".enter("+httpRequest+".getRequestLine().getUri()+\".\"+mt,\""+HttpClient4Collector.collectorName+"\");");
		code.append("org.apache.http.Header[] headers = "+ httpRequest + ".getHeaders(\""+Header.TRACE_ID.toString()+"\");");
		code.append("if(null == headers || headers.length == 0){");
        code.append(httpRequest+".addHeader(\""+Header.TRACE_ID.toString()+"\",tid.getId());");
        code.append("if(null != entry){");
        code.append(httpRequest+".addHeader(\""+Header.PATH_ID.toString()+"\",entry.getPath());");
        code.append("}");
        code.append("}");
        code.append("}");
	}
}
