/*
 * Entry point that OkHttp instrumentation calls around each request. onStart records the start of
 * a call in the host, URL/method and cluster aggregators, and onComplete closes the call out,
 * recording any error. onNot2XXStatusCode feeds status codes, and setTarget feeds the topology
 * target. All six aggregators are registered on the single INSTANCE during class initialization,
 * so harvesting goes through that collector. onStart and onComplete must run on the same thread,
 * because the URL/method aggregator keeps its in-flight call in thread-locals.
 */
package com.netease.sentry.javaagent.collector.plugin.okhttp.monitor;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.MatchResult;
import com.netease.sentry.javaagent.collector.config.UrlPattern;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.HttpClientHelper;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.StatusCodeAggregator;
import com.netease.sentry.javaagent.collector.topology.ClusterAggregator;
import com.netease.sentry.javaagent.collector.topology.ClusterInvocationAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;
import com.netease.sentry.javaagent.collector.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OkHttpCollector extends Collector {

    private static final Logger LOGGER = CollectorLogFactory.getLogger(OkHttpCollector.class);
    /**
     * Read once at class initialization. When it is null there is no URL filtering, and every URL
     * is counted under its query-stripped form.
     */
    private static UrlPattern pattern = ConfigManager.getHttpClientUrlPattern();
    public static final OkHttpCollector INSTANCE = new OkHttpCollector();

    // host并发量聚合器
    private static final OkHttpHostInvocationAggregator OK_HTTP_HOST_INVOCATION_AGGREGATOR = new OkHttpHostInvocationAggregator();
    // url并发量聚合器
    private static final OkHttpInvocationAggregator OK_HTTP_INVOCATION_AGGREGATOR = new OkHttpInvocationAggregator();
    // statusCode聚合器
    private static final StatusCodeAggregator STATUS_CODE_AGGREGATOR = new StatusCodeAggregator();
    // okhttp相关信息聚合器
    public static final OkhttpInfoAggregator OKHTTP_INFO_AGGREGATOR = new OkhttpInfoAggregator();
    //okhttp topology聚合器
    public static final ClusterInvocationAggregator CLUSTER_INVOCATION_AGGREGATOR = new ClusterInvocationAggregator();
    // cluster聚合器
    public static final ClusterAggregator CLUSTER_AGGREGATOR = new ClusterAggregator();

    static {
        // Must stay below the aggregator fields, because static initializers run in textual order.
        INSTANCE.addModelAggregator(OK_HTTP_HOST_INVOCATION_AGGREGATOR);
        INSTANCE.addModelAggregator(OK_HTTP_INVOCATION_AGGREGATOR);
        INSTANCE.addModelAggregator(STATUS_CODE_AGGREGATOR);
        INSTANCE.addModelAggregator(OKHTTP_INFO_AGGREGATOR);
        INSTANCE.addModelAggregator(CLUSTER_INVOCATION_AGGREGATOR);
        INSTANCE.addModelAggregator(CLUSTER_AGGREGATOR);
    }

    @Override
    public String getCollectorName() {
        return "SentryOkhttp";
    }

    /**
     * 并发量开始统计
     */
    public static void onStart(String host, String url, String method) {
        if (StringUtils.isBlank(url)) {
            LOGGER.severe("url is empty");
            return;
        }
        log("onStart:%s, %s, %s", host, url, method);
        // Requests with this fixed prefix are dropped before any aggregator starts, including
        // cluster timing.
        if(url.startsWith("http://nos.netease.com")) return;
        // A blank host is only logged, and recording continues with it.
        if (StringUtils.isBlank(host)) {
            LOGGER.severe("host is empty");
        }
        url = Util.removeUrlQuery(url);
        long nanoTimeStart = System.nanoTime();
        // Cluster timing starts before the pattern check, so it also covers requests the pattern
        // rejects.
        CLUSTER_AGGREGATOR.onStart(nanoTimeStart);
        if (pattern == null) {
            // The identical call inside innerOnStart then returns early because of the
            // thread-local guard in the URL aggregator.
            OK_HTTP_INVOCATION_AGGREGATOR.onStart(url, method);
            innerOnStart(host, url, method, nanoTimeStart);
        } else {
            // With a pattern, only matched URLs get host and URL counts, and they are keyed by the
            // match's targetUrl instead of the raw URL.
            MatchResult matchResult = pattern.matchedUrl(HttpClientHelper.resolveUri4Match(url));
            if (matchResult != null) {
                innerOnStart(host, matchResult.targetUrl, method, nanoTimeStart);
            }
        }
    }

    private static void innerOnStart(String host, String urlWithoutQuery, String method, long nanoTimeStart) {
        OK_HTTP_HOST_INVOCATION_AGGREGATOR.onStart(host);
        OK_HTTP_INVOCATION_AGGREGATOR.onStart(urlWithoutQuery, method);

        if (ConfigManager.isOkhttpClusterInvocationEnable()) {
            String path = urlWithoutQuery;
            try {
                URL url = new URL(urlWithoutQuery); // 保证url合法
                path = url.getPath();
            } catch (MalformedURLException e) {
            }
            CLUSTER_INVOCATION_AGGREGATOR.onStart(nanoTimeStart, path);
        }
    }

    /**
     * 并发量统计完成
     */
    public static void onComplete(Throwable e) {
        try {
            log("onComplete: hasError=>%s", e != null);
            // This call also clears the URL aggregator's thread-locals, so it must run even when
            // there is no error.
            OK_HTTP_INVOCATION_AGGREGATOR.onComplete(e);
            if (e != null) {
                // 有异常
                OK_HTTP_HOST_INVOCATION_AGGREGATOR.onThrowable(e);
                CLUSTER_INVOCATION_AGGREGATOR.onThrowable(e);
                CLUSTER_AGGREGATOR.onThrowable(e);
            }
            // Host close and cluster finish run on both success and failure, after any error has
            // been recorded.
            OK_HTTP_HOST_INVOCATION_AGGREGATOR.onResponseClosed();
            long nanoTimeEnd = System.nanoTime();
            CLUSTER_INVOCATION_AGGREGATOR.onFinally(nanoTimeEnd);
            CLUSTER_AGGREGATOR.onFinally(nanoTimeEnd);
        } catch (Throwable t) {
            // Failures are logged instead of being thrown back into the instrumented request.
            LOGGER.log(Level.SEVERE, "okhttpCollector onComplete failed", t);
        }
    }

    private static void log(Object msg, Object... args) {
    }

    /**
     * 非2XX状态码监控
     */
    public static void onNot2XXStatusCode(String url, int code) {
        try {
            // Unless this flag is on, the URL passes through Util.removeUrlQuery before being
            // counted.
            if (!ConfigManager.isHttpClientNot200CodeUrlWithParams()) {
                // 是否开启带参数的url逻辑
                url = Util.removeUrlQuery(url);
            }
            STATUS_CODE_AGGREGATOR.onStatusCode(url, code);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "okhttpCollector onNot2XXStatusCode failed", e);
        }
    }

    /**
     * 设置目标节点
     */
    public static void setTarget(String target) {
        // Without the cluster invocation flag the target is dropped, just as innerOnStart then
        // skips cluster invocation timing.
        if (ConfigManager.isOkhttpClusterInvocationEnable()) {
            CLUSTER_INVOCATION_AGGREGATOR.setSrcOrTarget(target);
            CLUSTER_AGGREGATOR.setSrcOrTarget(target);
        }
    }

}
