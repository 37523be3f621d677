/*
 * HttpClient version labels; the socket factory transformer yields only UNKNOWN, V40 and V42.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

enum HttpClientVersions {
	UNKNOWN,
	V40,
	V41,
	V42,
	V43,
	V44,
	V45,
	V46
}
