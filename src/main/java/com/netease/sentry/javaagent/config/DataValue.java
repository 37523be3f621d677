/*
 * Mutable pair of a cached configuration value and its md5.
 */
package com.netease.sentry.javaagent.config;

public class DataValue {
	public String value;
	public String md5;

	public DataValue(String value, String md5) {
		this.value = value;
		this.md5 = md5;
	}
}
