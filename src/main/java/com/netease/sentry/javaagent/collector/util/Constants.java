/*
 * Holds shared string constants, among them the system property keys that getClusterName sets, a
 * properties file name and two placeholder values.
 */
package com.netease.sentry.javaagent.collector.util;

public class Constants {
	public static String CLUSTER_NAME_KEY = "sentry_cluster_name";
	public static String CLUSTER_ID_KEY = "sentry_cluster_id";
	public static String HOST_ID_KEY = "sentry_host_id";
	public static String SENTRY_SN =  "sentry_sn";
	public static String SENTRY_PROPERTIES =  "sentry.properties";
	public static String UNKOWN = "unkown";
	public static String NOTSET = "notset";
}
