/*
 * Reduces a request URI to the part used for URL pattern matching, dropping the query and, unless
 * full-URL matching is configured, the scheme and authority.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.StringUtils;

public class HttpClientHelper {

	public static String resolveUri4Match(String uri) {
		if (StringUtils.isBlank(uri)) {
			return uri;
		}
		try {
			int index = 0;
			if (!ConfigManager.isHttpClientMatchFullUrl()) {
				index = uri.indexOf("://");
				if (index != 4 && index != 5) {
					index = 0;
				} else {
					index = uri.indexOf("/", index + 3);
					if (index < 0) {
						return uri;
					}
				}
			}

			int endIndex = uri.indexOf('?');
			// A missing '?' (or one at index 0) keeps the string to its end.
			endIndex = endIndex <= 0 ? uri.length() : endIndex;
			// Nothing to cut, so the same string is returned without copying.
			if (index == 0 && endIndex == uri.length()) {
				return uri;
			}
			return uri.substring(index, endIndex);
		} catch (Exception e) {
			CollectorLogFactory.getLogger(HttpClientHelper.class)
					.severe("resolveUri4Match failed:" + uri + ", " + e.getMessage());
			return uri;
		}

	}
}
