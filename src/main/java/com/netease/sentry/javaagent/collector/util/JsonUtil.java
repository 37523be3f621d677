/*
 * Wraps SJson so that failures are logged instead of thrown. toJson falls back to "{}" and logs
 * the object's class name, and fromJson returns null after logging the exception.
 */
package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.util.json.SJson;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonUtil {
	private static final Logger logger = CollectorLogFactory.getLogger(JsonUtil.class);

	public static String toJson(Object obj) {
		try {
			return SJson.toJson(obj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "java object to json failed, obj info=>"
					+ (obj == null ? "obj is null" : obj.getClass().getName()), e);
			return "{}";
		}
	}
	
	public static <T> T fromJson(String json,Class<T> cls) {
		try {
			return SJson.fromJson(json, cls);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
			return null;
		}
	}
}
