/*
 * Holds the string names that identify collectors for JVM, URL, Java method, exception and
 * key-value data.
 */
package com.netease.sentry.javaagent.collector;

/**
 * 收集器名称
 */
public class ColectorNames {

	public static String COLLECTOR_JVM = "JVM";

	public static String COLLECTOR_JVM_INFO = "JVMInfo";

	public static String COLLECTOR_URL = "Url";

	public static String COLLECTOR_JAVA_METHOD = "JavaMethod";

	public static String COLLECTOR_EXCEPTION = "Exception";

    public static String COLLECTOR_INT_KEY_VALUE = "IntKeyValue";

    public static String COLLECTOR_INT_KEY2_VALUE2 = "IntKey2Value2";

}
