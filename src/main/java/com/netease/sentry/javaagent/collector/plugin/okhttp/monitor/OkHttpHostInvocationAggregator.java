/*
 * Host-keyed concurrency aggregator, reused unchanged from the HttpClient 4 plugin.
 */
package com.netease.sentry.javaagent.collector.plugin.okhttp.monitor;

import com.netease.sentry.javaagent.collector.plugin.httpclient4.HostInvocationAggregator;

public class OkHttpHostInvocationAggregator extends HostInvocationAggregator {
}
