/*
 * Builds Java source fragments that are compiled into a server's request-handling method, given
 * the source expressions for the request and the response. The generated block reads two source
 * headers and hands them to UrlStatsCollector, then echoes the cluster name back when a source
 * cluster was sent. It then matches the URI: a match starts URL statistics, optionally measuring
 * header size first and starting a trace afterwards, while no match calls the no-argument onStart.
 * The if-checks on ConfigManager run while the text is generated, so they decide what is woven,
 * not what happens per request.
 */
package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.ColectorNames;
import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.MatchResult;
import com.netease.sentry.javaagent.collector.config.UrlIncludePattern;
import com.netease.sentry.javaagent.collector.util.SystemUtil;
import com.netease.sentry.javaagent.trace.Entry;
import com.netease.sentry.javaagent.trace.Header;
import com.netease.sentry.javaagent.trace.IDGenerator;
import com.netease.sentry.javaagent.trace.Profiler;
import com.netease.sentry.javaagent.trace.TraceId;

import java.util.logging.Logger;

public class Helper {
	private static Logger LOG=CollectorLogFactory.getLogger(Helper.class);

	    /**
	     * req and res are pasted into the text verbatim, for example "$2" and "$3", so they must
	     * be valid expressions in the target method.
	     */
	    public static String generateBeforeCode(String req,String res){
		String matchResultClassName=MatchResult.class.getName();
		String collectorClassName=UrlStatsCollector.class.getName();
		StringBuilder code = new StringBuilder();
		 code.append("{ ");
		 	// The cast lets the rest of the block call HTTP-specific request methods whatever the
		 	// declared type of the argument.
		 	code.append("javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest)" + req + ";");
		 	
		 	code.append("String srcCluster = req.getHeader(\"").append("-sC").append("\");");
		 	code.append("String srcTime = req.getHeader(\"").append("-sT").append("\");");
		 	code.append(collectorClassName).append(".setSource(srcCluster);");
		 	code.append(collectorClassName).append(".setSourceTime(srcTime);");
		 	code.append("if(srcCluster != null){");
		 	// The cluster name is embedded as a literal when the code is generated, and it is
		 	// returned only to callers that sent the source cluster header.
		 	code.append(res).append(".setHeader(\"").append("-tC").append("\",\"").append(SystemUtil.getClusterName()).append("\");");
		 	code.append("}");

			// A null result means no configured pattern matched, and that case still calls the
			// no-argument onStart in the else branch.
			code.append(matchResultClassName + " result=" + collectorClassName + ".onMatch(req.getRequestURI());");
			code.append("if(result!=null) {");
			// Header measuring is woven in only when enabled at generation time, and at run time
			// only for results with a non-null targetUrl.
			if(ConfigManager.isUrlHeadSizeEnabled()){
				code.append("if(result.targetUrl != null) {");
				addCollectHeaderLenCode(collectorClassName, code);
				code.append("}");
			}
			code.append("String targeturl=null;");
		    // The encoding must be set before getParameterMap, because the servlet API ignores it
		    // once the parameters have been parsed.
		    code.append("if(result.hasAction()){");
			code.append("req.setCharacterEncoding(result.cs);");
			code.append("targeturl=result.transform(req.getParameterMap());");
			code.append(collectorClassName+".onStart(targeturl,req.getMethod(),result.getUrlIncludePattern());");
			code.append("} else {");
			code.append("targeturl=result.targetUrl;");
			code.append(collectorClassName+".onStart(targeturl,req.getMethod(),result.getUrlIncludePattern());");
			code.append("}");
			// The trace block refers to req, result and targeturl, which are declared earlier in
			// this block, so it must stay after the onStart calls and inside the match branch.
			if (ConfigManager.trace) {
				code.append(getTraceInterceptCode());
			}
			code.append(collectorClassName + ".onStartCollectNativeUrlInfo(req.getRequestURI());");
			code.append("} else { ");
			code.append(collectorClassName + ".onStart();");
			code.append("}");
		 code.append(" }");
		 return code.toString();
	}

	/**
	 * Approximates the raw bytes of the request line and headers in ISO-8859-1. It counts the
	 * method, the URI, the query plus one for '?', the protocol and 2 for CRLF; then each header's
	 * name, plus 1 for the colon, plus its value, plus 2; then 2 for the blank line. For example,
	 * "GET /a HTTP/1.1" with "Host: x" gives 3+2+8+2 = 15, plus 4+1+1+2 = 8, plus 2, which totals
	 * 25. Any Throwable is swallowed, so a failure skips the report instead of breaking the
	 * request.
	 */
	private static void addCollectHeaderLenCode(String collectorClassName,
			StringBuilder code) {
		code.append("try{")
		.append("int headerLen = 0;")
		.append("String hCharset = \"ISO-8859-1\";")
		.append("headerLen += req.getMethod().getBytes(hCharset).length;")
		.append("if(req.getRequestURI()!=null)")
		.append("headerLen += req.getRequestURI().getBytes(hCharset).length;")
		.append("if(req.getQueryString() != null)")
		.append("headerLen += req.getQueryString().getBytes(hCharset).length + 1;")
		.append("if(req.getProtocol() != null)")
		.append("headerLen += req.getProtocol().getBytes(hCharset).length;")
		.append("headerLen += 2;")
		.append("java.util.Enumeration headerNames = req.getHeaderNames();")
		.append("if(headerNames != null){")
		.append("while(headerNames.hasMoreElements()){")
		.append("String name = (String) headerNames.nextElement();")
		.append("if(name == null) name=\"\";")
		.append("String val = req.getHeader(name);")
		.append("if(val == null) val = \"\";")
		.append("headerLen += name.getBytes(hCharset).length;")
		.append("headerLen += 1;")
		.append("headerLen += val.getBytes(hCharset).length;")
		.append("headerLen += 2;")
		.append("}")
		.append("headerLen += 2;")
		.append("}")
		.append(collectorClassName)
		.append(".onHeaderSizeGot(result.targetUrl,req.getMethod(), headerLen);")
		.append("}catch(java.lang.Throwable t){}");
	}

    /**
     * Starts a trace only if tracing is enabled at run time and targeturl is non-null. An incoming
     * trace id header continues that trace with the incoming path header, while otherwise a new id
     * is generated with path "0". The pattern's traceEnable is told whether an id arrived, so it
     * can decide each case separately. The root entry is named targeturl, a dot and the HTTP
     * method, for example "/order.GET".
     */
    static String getTraceInterceptCode() {
        StringBuilder code = new StringBuilder(904);
        code.append("if(" + ConfigManager.fullClassName + ".isTraceEnable() && null != targeturl){");
          code.append("String id = req.getHeader(\"" + Header.TRACE_ID.toString() + "\");");
          code.append("String path = null;");
          code.append("boolean tbool=(null != id);");
          code.append(UrlIncludePattern.fullClassName + " urlPattern= result.getUrlIncludePattern();");
          code.append("if(null != urlPattern && urlPattern.traceEnable(tbool)){"); 
            code.append("if(tbool){");
              code.append("path = req.getHeader(\"" + Header.PATH_ID.toString() + "\");");
            code.append("}else{");
              code.append("id = " + IDGenerator.class.getName() +".id();");
              code.append("path = \"0\";");
            code.append("}");
            // With a null id no TraceId is set and no entry is started.
            code.append("if(null != id){");
              code.append(TraceId.classFullName + " tid = new " + TraceId.classFullName + "(id,path);");
              code.append(Profiler.classFullName + ".setTraceId(tid);");
              code.append(Entry.classFullName + " rootEntry=" + Profiler.classFullName + ".start(targeturl+\".\"+req.getMethod(),\"" + ColectorNames.COLLECTOR_URL + "\",tid);");
              code.append("if(null != rootEntry){");
              code.append("rootEntry.setTraceThresholdTimeMiss(urlPattern.getTraceThresholdTimeMiss());");
              code.append("}");
            code.append("}");
          code.append("}");
        code.append("}");
        return code.toString();
    }
}
