package com.netease.sentry.javaagent.collector.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/**
	 * Null gives "", and null elements are written as "null".
	 */
	public static String join(String[] parts, String separator) {
		if (parts == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * Blank parts are dropped, so "a,,b" gives [a, b]. Null gives an empty list.
	 */
	public static List<String> splitToList(String s, String separator, boolean trim) {
		List<String> list = new ArrayList<String>();
		if (s == null) {
			return list;
		}
		for (String part : s.split(java.util.regex.Pattern.quote(separator))) {
			if (trim) {
				part = part.trim();
			}
			if (!part.isEmpty()) {
				list.add(part);
			}
		}
		return list;
	}

	/**
	 * The throwable with its stack trace, as printStackTrace writes it.
	 */
	public static String toString(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
