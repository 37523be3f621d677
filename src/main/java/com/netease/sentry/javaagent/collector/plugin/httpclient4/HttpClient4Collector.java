/*
 * Static entry points called from instrumented HttpClient code, each fanning an event out to the
 * aggregators that the static block registers on the single instance. A request runs onStart, may
 * then hit onPreConnect, onStatusCode or onThrowable, and ends with onResponseClose, which closes
 * invocation and cluster timing. Requests whose URL starts with a fixed excluded host prefix are
 * skipped. When a URL pattern is configured, only matching requests are counted, under the
 * pattern's target URL.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.MatchResult;
import com.netease.sentry.javaagent.collector.config.UrlPattern;
import com.netease.sentry.javaagent.collector.topology.ClusterAggregator;
import com.netease.sentry.javaagent.collector.topology.ClusterInvocationAggregator;
import com.netease.sentry.javaagent.collector.util.Util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * 数据采集
 */
public class HttpClient4Collector extends Collector {
	public static int charQuestion = '?';
	/**
	 * Read once at class initialization; null means no filtering, so every request is counted
	 * under its query-stripped URI.
	 */
	private static UrlPattern pattern = ConfigManager.getHttpClientUrlPattern();

	public static HttpClient4Collector instance = new HttpClient4Collector();

	/****************************
	 * 数据聚合对象，指标模块
	 ****************************/
	// 连接池 的指标
	public static ConnectionPoolAggregator connectionPoolAggregator = new ConnectionPoolAggregator();

	// 连接池 按路由分组
	public static ConnectionPoolRouteAggregator connectionPoolRouteAggregator = new ConnectionPoolRouteAggregator();

	// 调用级别： 方法、异常
	public static InvocationAggregator invocationAggregator = new InvocationAggregator();

	// 调用级别：按 host 分组
	public static final HostInvocationAggregator HOST_INVOCATION_AGGREGATOR = new HostInvocationAggregator();

	public static ExceptionAggregator exceptionAggregator = new ExceptionAggregator();

	public static StatusCodeAggregator statusCodeAggregator = new StatusCodeAggregator();

	public static final ClusterInvocationAggregator CLUSTER_INVOCATION_AGGREGATOR = new ClusterInvocationAggregator();
	public static final ClusterAggregator CLUSTER_AGGREGATOR = new ClusterAggregator();
	public static InfoAggregator infoAggregator = new InfoAggregator();

	public static final String collectorName = "httpClient4";

	// 注册所有聚合对象
	static {
		// Static initializers run in textual order, so the aggregator fields above are already set
		// when they are registered here.
		instance.addModelAggregator(connectionPoolAggregator);
		instance.addModelAggregator(connectionPoolRouteAggregator);
		instance.addModelAggregator(invocationAggregator);
		instance.addModelAggregator(HOST_INVOCATION_AGGREGATOR);
		instance.addModelAggregator(exceptionAggregator);
		instance.addModelAggregator(statusCodeAggregator);
		instance.addModelAggregator(CLUSTER_INVOCATION_AGGREGATOR);
		instance.addModelAggregator(CLUSTER_AGGREGATOR);
		instance.addModelAggregator(infoAggregator);
	}

	@Override
	public String getCollectorName() {
		return collectorName;
	}

	/**
	 * A null requestUri records nothing; hostUri must be non-null because startsWith is called on
	 * it.
	 */
	public static void onStart(String hostUri, String requestUri, String method) {
		if (requestUri == null) {
			return;
		}
		// do not count on for inner nos
		if (hostUri.startsWith("http://nos.netease.com")) {
			return;
		}
		requestUri = Util.removeUrlQuery(requestUri);
		long nanoTimeStart = System.nanoTime();
		// Started before the pattern check, so the cluster aggregator times requests the pattern
		// later rejects.
		CLUSTER_AGGREGATOR.onStart(nanoTimeStart);
		if (pattern != null) {
			// The pattern is matched against the form from resolveUri4Match; an unmatched request
			// is not passed to the invocation aggregator.
			MatchResult matchResult = pattern.matchedUrl(HttpClientHelper.resolveUri4Match(requestUri));
			if (matchResult == null) {
				return;
			}
			invocationAggregator.onStart(hostUri, matchResult.targetUrl, method);
			if (ConfigManager.isHttpClientClusterInvocationEnable()) {
				CLUSTER_INVOCATION_AGGREGATOR.onStart(nanoTimeStart, matchResult.targetUrl);
			}
		} else {
			invocationAggregator.onStart(hostUri, requestUri, method);
			clusterInvokeStart(requestUri, hostUri, nanoTimeStart);
		}
	}

	private static void clusterInvokeStart(String requestUri, String hostUri, long nanoTimeStart) {
		if(!ConfigManager.isHttpClientClusterInvocationEnable()) {
			return;
		}
		String path = requestUri;
		if (requestUri.startsWith(hostUri) && !requestUri.equals(hostUri)) {
			path = path.substring(hostUri.length());
		}
		CLUSTER_INVOCATION_AGGREGATOR.onStart(nanoTimeStart, path);
	}

	public static void onThrowable(Throwable t) {
		// The exception aggregator only receives the throwable when the invocation aggregator's
		// onThrowable returns true.
		boolean flag = invocationAggregator.onThrowable(t);
		CLUSTER_INVOCATION_AGGREGATOR.onThrowable(t);
		CLUSTER_AGGREGATOR.onThrowable(t);
		if (flag) {
			exceptionAggregator.onError(t);
		}
	}

	public static void onPreConnect(String host, int port) {
		invocationAggregator.onPreConnect(host, port);
	}

	/**
	 * Reports the resolved IP text and port; an unresolved address (getAddress null) is skipped.
	 */
	public static void onPreConnect(InetSocketAddress address) {
		if (address != null && address.getAddress() != null) {
			InetAddress inetAddress = address.getAddress();
			invocationAggregator.onPreConnect(inetAddress.getHostAddress(), address.getPort());
		}
	}

	public static void onStatusCode(String url, int code) {
		// 200 responses are not recorded; url must be non-null past this point.
		if (code == 200) {
			return;
		}
		// do not count on for inner nos
		if (url.startsWith("http://nos.netease.com")) {
			return;
		}
		// The query string is kept only when the configuration asks for it.
		if (!ConfigManager.isHttpClientNot200CodeUrlWithParams()) {
			url = Util.removeUrlQuery(url);
		}
		statusCodeAggregator.onStatusCode(url, code);
	}

	public static void onResponseClose() {
		invocationAggregator.onResponseClose();
		// End time is taken after the invocation aggregator has handled the close.
		long nanoTimeEnd = System.nanoTime();
		CLUSTER_INVOCATION_AGGREGATOR.onFinally(nanoTimeEnd);
		CLUSTER_AGGREGATOR.onFinally(nanoTimeEnd);
	}

	/**
	 * Target is recorded only when cluster invocation collection is enabled.
	 */
	public static void setTarget(String target) {
		if(ConfigManager.isHttpClientClusterInvocationEnable()) {
			CLUSTER_INVOCATION_AGGREGATOR.setSrcOrTarget(target);
			CLUSTER_AGGREGATOR.setSrcOrTarget(target);
		}
	}

	public static void setHttpClientVersion(String httpClientVersion) {
		infoAggregator.setHttpClientVersion(httpClientVersion);
	}

	public static void setHttpCoreVersion(String httpCoreVersion) {
		infoAggregator.setHttpCoreVersion(httpCoreVersion);
	}
}
