/*
 * Holds the agent's settings as static state. init copies the Properties into a plain string map,
 * stores the identity fields, and builds the parsed structures that the getters hand out: URL
 * patterns, Dubbo method maps, rate limiters, the Java method pattern and the exception matcher.
 * Simple switches and limits are looked up in that map on every call through get, getBoolean,
 * getInt and getDouble, which trim values and treat blank as absent. Before init the map is empty,
 * so each such getter returns its default. A parse failure inside init is logged and init returns
 * false, but fields already assigned keep their new values.
 */
package com.netease.sentry.javaagent.collector.config;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.plugin.dubbo.provider.ProviderCollector;
import com.netease.sentry.javaagent.collector.util.ExceptionMatcher;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * The agent's settings, read once from &lt;home&gt;/sentry.properties by init. Each key is the
 * name of its member without "get"/"is" (e.g. "maxUrlCount", "redisClientEnable"); "isDebugEnable"
 * keeps its "is", and the master's address is "master.url". Absent keys take the defaults below.
 */
public class ConfigManager {

    public static String fullClassName = ConfigManager.class.getName();

    /**
     * The name of the exception filter file in the agent home.
     */
    public static final String EXCEPTION_FILTER_FILE = "exceptionCollectConfig.xml";

    /**
     * Volatile because it can be changed at run time through setIsDebugEnable while other threads
     * read it.
     */
    private static volatile boolean isDebugEnable = false;

    private static String home;
    /**
     * The settings as read at init; a plain map, since woven code reads some of them on every call.
     */
    private static Map<String, String> settings = Collections.emptyMap();
    private static String appName;
    private static String instanceName;
    private static String clusterName;
    /**
     * Volatile so that a version set on one thread is seen by readers on other threads.
     */
    private static volatile String collectorVersion;
    private static volatile boolean collectorIsRunning;

    /**
     * Public and mutable; these hold the defaults shown here until init replaces them.
     */
    public static boolean trace = false;
    public static boolean config = false;
    public static int maxHttpReqHeaderSizeRangeKb = 64;

    /**
     * Used as is when "master.url" is absent or blank.
     */
    private static String masterUrl = "http://127.0.0.1:8080";
    private static List<String> forceMonitorList = Collections.emptyList();
    private static ExceptionMatcher exceptionMatcher = ExceptionMatcher.EMPTY;
    /**
     * Null when its setting is blank, and likewise for httpClientUrlPattern, the two method maps
     * and javaMethodPattern, so callers must handle null.
     */
    private static UrlPattern urlPattern;
    private static UrlPattern httpClientUrlPattern;
    private static Set<String> mysqlProhibitedSqlSet = Collections.emptySet();
    private static Map<String, Set<String>> specifiedConsumerMethodMap;
    private static Map<String, Set<String>> specifiedProviderMethodMap;
    private static Map<String, DubboProviderRateLimiter> dubboProviderTraceRl = Collections.emptyMap();
    private static JavaMethodPattern javaMethodPattern;

    /**
     * Reads the settings and builds what they describe. False when they cannot be used; the
     * agent then does not start.
     */
    public static boolean init(String home, Properties props, String appName, String instance) {
        // Every parse below runs inside this try, so a bad number or malformed item makes the
        // whole init return false instead of throwing.
        try {
            ConfigManager.home = home;
            // stringPropertyNames also includes keys from the Properties' default chain, so those
            // land in the map too.
            Map<String, String> read = new HashMap<String, String>();
            for (String name : props.stringPropertyNames()) {
                read.put(name, props.getProperty(name));
            }
            // Must be assigned before the get calls below, since they read this field; it is the
            // only place the map is replaced, so per-call getters see fixed values after init.
            settings = read;
            ConfigManager.appName = appName;
            ConfigManager.instanceName = instance;
            clusterName = get("clusterName");
            // Read straight from props rather than through get, and matched against "true"
            // ignoring case ("TRUE" turns debug on).
            isDebugEnable = "true".equalsIgnoreCase(props.getProperty("isDebugEnable"));
            trace = getBoolean("trace", false);
            config = getBoolean("config", false);
            maxHttpReqHeaderSizeRangeKb = getInt("maxHttpReqHeaderSizeRangeKb", 64);
            // A blank master.url makes get return null, so the default address stays.
            masterUrl = get("master.url") == null ? masterUrl : get("master.url");
            forceMonitorList = StringUtils.splitToList(props.getProperty("forceMonitorList"), ",", true);
            // The charset reaches each MatchResult as cs through the UrlPattern built with it.
            String urlCharset = get("urlCharset") == null ? "UTF-8" : get("urlCharset");
            urlPattern = urlPattern(props.getProperty("urlPattern"), urlCharset);
            httpClientUrlPattern = urlPattern(props.getProperty("httpClientUrlPattern"), urlCharset);
            // Copied into a HashSet, so repeated statements collapse into one entry.
            mysqlProhibitedSqlSet = new HashSet<String>(StringUtils.splitToList(props.getProperty("mysqlProhibitedSqlSet"), ",", true));
            specifiedConsumerMethodMap = methodMap(props.getProperty("specifiedConsumerMethodMap"));
            specifiedProviderMethodMap = methodMap(props.getProperty("specifiedProviderMethodMap"));
            dubboProviderTraceRl = rateLimiters(props.getProperty("dubboProviderTraceRl"));
            javaMethodPattern = javaMethodPattern(props.getProperty("javaMethodPattern"));
            // Never fails init: a missing home or file gives EMPTY, and read errors are logged and
            // also give EMPTY.
            exceptionMatcher = exceptionMatcher(home);
            if (trace) {
                // The default provider trace rate is set only when trace is on; an absent key
                // passes -1.
                ProviderCollector.setDefaultTraceRateLimiter(getDouble("dubboProviderDefaultTraceRl", -1));
            }
            return true;
        } catch (Exception e) {
            CollectorLogFactory.getLogger(ConfigManager.class).log(Level.SEVERE, "invalid settings: " + e.getMessage(), e);
            return false;
        }
    }

    private static UrlPattern urlPattern(String setting, String charset) {
        return StringUtils.isBlank(setting) ? null : new UrlPattern(setting, charset);
    }

    /**
     * "a.Service#m1,a.Service#m2,b.Other" gives {a.Service=[m1, m2], b.Other=[]}; an empty set
     * stands for every method. Null when not set.
     */
    private static Map<String, Set<String>> methodMap(String setting) {
        // A blank setting yields null rather than an empty map, which callers can tell apart.
        if (StringUtils.isBlank(setting)) {
            return null;
        }
        Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        for (String item : StringUtils.splitToList(setting, ",", true)) {
            String[] parts = item.split("#", 2);
            // Entries for the same class share one set. "a.S,a.S#m" gives {a.S=[m]}, because the
            // bare item adds nothing to the set.
            Set<String> methods = map.get(parts[0]);
            if (methods == null) {
                methods = new HashSet<String>();
                map.put(parts[0], methods);
            }
            if (parts.length > 1) {
                methods.add(parts[1]);
            }
        }
        return map;
    }

    /**
     * "a.Service=10,b.Other=-1" gives a limiter of that many traces per second per class.
     */
    private static Map<String, DubboProviderRateLimiter> rateLimiters(String setting) {
        Map<String, DubboProviderRateLimiter> map = new HashMap<String, DubboProviderRateLimiter>();
        // An item without "=" throws ArrayIndexOutOfBoundsException at parts[1], and a non-numeric
        // rate throws NumberFormatException; both reach init's catch.
        for (String item : StringUtils.splitToList(setting, ",", true)) {
            String[] parts = item.split("=", 2);
            map.put(parts[0].trim(), new DubboProviderRateLimiter(Double.parseDouble(parts[1].trim())));
        }
        return map;
    }

    /**
     * "com.foo.*Service#get.*;com.foo.Dao" times the get methods of the services and
     * every method of the Dao: a class regex, then an optional method regex. Null when not set.
     */
    private static JavaMethodPattern javaMethodPattern(String setting) {
        if (StringUtils.isBlank(setting)) {
            return null;
        }
        List<JavaMethodPatternItem> items = new ArrayList<JavaMethodPatternItem>();
        for (String item : StringUtils.splitToList(setting, ";", true)) {
            // Limit 2 splits at the first "#" only. "com.foo.Dao" has no "#", so it passes a null
            // method regex, which JavaMethodPatternItem treats as every method.
            String[] parts = item.split("#", 2);
            items.add(new JavaMethodPatternItem(parts[0], parts.length > 1 ? parts[1] : null));
        }
        return new JavaMethodPattern(items);
    }

    private static ExceptionMatcher exceptionMatcher(String home) {
        if (home == null) {
            return ExceptionMatcher.EMPTY;
        }
        File file = new File(home, EXCEPTION_FILTER_FILE);
        if (!file.isFile()) {
            return ExceptionMatcher.EMPTY;
        }
        // Catches Throwable, so even an Error while reading the file leaves the matcher EMPTY
        // rather than stopping init.
        try {
            return new ExceptionMatcher(file);
        } catch (Throwable e) {
            CollectorLogFactory.getLogger(ConfigManager.class).log(Level.SEVERE, "failed to read " + file, e);
            return ExceptionMatcher.EMPTY;
        }
    }

    /**
     * The single lookup used by every typed getter: null or blank values become null, and others
     * are trimmed ("  42 " gives "42"). Blank entries therefore fall back to defaults.
     */
    private static String get(String key) {
        String v = settings.get(key);
        return StringUtils.isBlank(v) ? null : v.trim();
    }

    private static boolean getBoolean(String key, boolean def) {
        String v = get(key);
        // Boolean.parseBoolean gives false for anything but "true" ignoring case, so "yes" or "1"
        // turns off a switch whose default is true.
        return v == null ? def : Boolean.parseBoolean(v);
    }

    private static int getInt(String key, int def) {
        String v = get(key);
        // A non-numeric value throws NumberFormatException. Inside init this makes init return
        // false; from the per-call getters below it reaches the caller on every call.
        return v == null ? def : Integer.parseInt(v);
    }

    private static double getDouble(String key, double def) {
        String v = get(key);
        return v == null ? def : Double.parseDouble(v);
    }

    public static String getHome() {
        return home;
    }

    public static String getMasterUrl() {
        return masterUrl;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getInstanceName() {
        return instanceName;
    }

    public static String getClusterName() {
        return clusterName;
    }

    public static void setCollectorVersion(String version) {
        collectorVersion = version;
    }

    public static String getCollectorVersion() {
        return collectorVersion;
    }

    public static void setCollectorIsRunning(boolean running) {
        collectorIsRunning = running;
    }

    public static boolean isDebugEnable() {
        return isDebugEnable;
    }

    public static void setIsDebugEnable(boolean enable) {
        isDebugEnable = enable;
    }

    public static boolean isTraceEnable() {
        return trace;
    }

    public static boolean isConfigClientEnable() {
        return config;
    }

    public static boolean isDumpClass() {
        return getBoolean("dumpClass", false);
    }

    public static int getUpdateThreadInterval() {
        return getInt("updateThreadInterval", 10);
    }

    public static int getJavaagentRegisterInterval() {
        return getInt("javaagentRegisterInterval", 60);
    }

    public static int getJavaagentRegisterFailInterval() {
        return getInt("javaagentRegisterFailInterval", 30);
    }

    public static List<String> getForceMonitorList() {
        return forceMonitorList;
    }

    /* transformer switches */

    public static boolean isUseStandardClassLoaderForSentryClassesInTomcat() {
        // This and each switch below repeat the map lookup and parse on every call; the key is the
        // method name without "is", and an absent key gives the default shown.
        return getBoolean("useStandardClassLoaderForSentryClassesInTomcat", true);
    }

    public static boolean isLog4jExceptionEnable() {
        return getBoolean("log4jExceptionEnable", true);
    }

    public static boolean isCommonExceptionEnable() {
        return getBoolean("commonExceptionEnable", true);
    }

    public static boolean isOkHttpEnabled() {
        return getBoolean("okHttpEnabled", true);
    }

    public static boolean isSlf4jExceptionEnable() {
        return getBoolean("slf4jExceptionEnable", true);
    }

    public static boolean isJavaMethodCollectorEnable() {
        return getBoolean("javaMethodCollectorEnable", false);
    }

    public static boolean isUrlByteCodeInterceptorEnable() {
        return getBoolean("urlByteCodeInterceptorEnable", true);
    }

    public static boolean isDdbOn() {
        return getBoolean("ddbOn", true);
    }

    public static boolean isMysqlInterceptorOn() {
        return getBoolean("mysqlInterceptorOn", true);
    }

    public static boolean isMysqlDetailInterceptorOn() {
        return getBoolean("mysqlDetailInterceptorOn", true);
    }

    public static boolean isDubboConsumerEnable() {
        return getBoolean("dubboConsumerEnable", true);
    }

    public static boolean isDubboProviderEnable() {
        return getBoolean("dubboProviderEnable", true);
    }

    public static boolean isHttpClient4Enable() {
        return getBoolean("httpClient4Enable", true);
    }

    public static boolean isMemcachedClientEnable() {
        return getBoolean("memcachedClientEnable", true);
    }

    public static boolean isRedisClientEnable() {
        return getBoolean("redisClientEnable", true);
    }

    public static boolean isLettuceClientEnable() {
        return getBoolean("lettuceClientEnable", true);
    }

    public static boolean isNkvEnable() {
        return getBoolean("nkvEnable", true);
    }

    public static boolean isNosEnable() {
        return getBoolean("nosEnable", true);
    }

    public static boolean isNqsEnable() {
        return getBoolean("nqsEnable", true);
    }

    public static boolean isHbaseEnable() {
        return getBoolean("hbaseEnable", true);
    }

    public static boolean isKafkaEnable() {
        return getBoolean("kafkaEnable", true);
    }

    public static boolean isKafkaProducerEnable() {
        return getBoolean("kafkaProducerEnable", true);
    }

    public static boolean isKafkaConsumerEnable() {
        return getBoolean("kafkaConsumerEnable", true);
    }

    public static boolean isOracleEnable() {
        return getBoolean("oracleEnable", true);
    }

    public static boolean isElasticSearchEnable() {
        return getBoolean("elasticSearchEnable", true);
    }

    public static boolean isThreadPoolEnable() {
        return getBoolean("threadPoolEnable", true);
    }

    public static boolean isRequestBodyRecordEnable() {
        return getBoolean("requestBodyRecordEnable", false);
    }

    /* limits */

    public static int getMaxExceptionCount() {
        // Limits default to 500 unless given otherwise; a non-number here throws to the caller, as
        // in getInt.
        return getInt("maxExceptionCount", 500);
    }

    public static int getMaxJavaMethodCount() {
        return getInt("maxJavaMethodCount", 500);
    }

    public static int getMaxUrlCount() {
        return getInt("maxUrlCount", 500);
    }

    public static int getDubboConsumerMaxRows() {
        return getInt("dubboConsumerMaxRows", 500);
    }

    public static int getDubboProviderMaxRows() {
        return getInt("dubboProviderMaxRows", 500);
    }

    public static int getRedisMaxHostCount() {
        return getInt("redisMaxHostCount", 100);
    }

    public static int getMaxActionCount() {
        return getInt("maxActionCount", 300);
    }

    public static int getTomcatRetryTimes() {
        return getInt("tomcatRetryTimes", 10);
    }

    /**
     * The slow-SQL threshold in ms; 0 counts every statement as slow.
     */
    public static long getSqlThresholdMsec() {
        // The int read is widened to long, so a value beyond the int range throws instead of being
        // accepted.
        return getInt("sqlThresholdMsec", 0);
    }

    public static int getEsSlowTime() {
        return getInt("esSlowTime", 1000);
    }

    /* behaviour */

    public static boolean isDubboConsumerCollectDetail() {
        return getBoolean("dubboConsumerCollectDetail", true);
    }

    public static boolean isDubboProviderCollectDetail() {
        return getBoolean("dubboProviderCollectDetail", true);
    }

    public static boolean dubboIgnoreException() {
        return getBoolean("dubboIgnoreException", false);
    }

    public static boolean isMemcachedDistinguishPort() {
        return getBoolean("memcachedDistinguishPort", false);
    }

    public static boolean isRedisDistinguishPort() {
        return getBoolean("redisDistinguishPort", false);
    }

    public static boolean isNkvDistinguishPort() {
        return getBoolean("nkvDistinguishPort", false);
    }

    public static boolean isHttpClientClusterInvocationEnable() {
        return getBoolean("httpClientClusterInvocationEnable", true);
    }

    public static boolean isOkhttpClusterInvocationEnable() {
        return getBoolean("okhttpClusterInvocationEnable", true);
    }

    public static boolean isHttpClientMatchFullUrl() {
        return getBoolean("httpClientMatchFullUrl", false);
    }

    public static boolean isHttpClientNot200CodeUrlWithParams() {
        return getBoolean("httpClientNot200CodeUrlWithParams", false);
    }

    public static boolean isUrlAllFailCodeIntercept() {
        return getBoolean("urlAllFailCodeIntercept", false);
    }

    public static boolean isUrlHeadSizeEnabled() {
        return getBoolean("urlHeadSizeEnabled", false);
    }

    /**
     * Default true, so statements are merged unless "mergeSql" is set to something other than
     * "true".
     */
    public static boolean mergeSql() {
        return getBoolean("mergeSql", true);
    }

    public static boolean isDdbMergeSqlOn() {
        return getBoolean("ddbMergeSqlOn", true);
    }

    /* structured values */

    public static UrlPattern getUrlPattern() {
        return urlPattern;
    }

    public static UrlPattern getHttpClientUrlPattern() {
        return httpClientUrlPattern;
    }

    public static JavaMethodPattern getJavaMethodPattern() {
        return javaMethodPattern;
    }

    public static ExceptionMatcher getExceptionMatcher() {
        return exceptionMatcher;
    }

    public static Set<String> getMysqlProhibitedSqlSet() {
        // Returns the set held here, not a copy, so a caller's change to it is seen by every later
        // caller.
        return mysqlProhibitedSqlSet;
    }

    public static Map<String, Set<String>> getSpecifiedConsumerMethodMap() {
        return specifiedConsumerMethodMap;
    }

    public static Map<String, Set<String>> getSpecifiedProviderMethodMap() {
        return specifiedProviderMethodMap;
    }

    /**
     * Empty until init; the map keys are class names trimmed when parsed.
     */
    public static Map<String, DubboProviderRateLimiter> getDubboProviderTraceRl() {
        return dubboProviderTraceRl;
    }

    public static String getAddReadMethods() {
        // The raw trimmed value or null; no parsing happens here.
        return get("addReadMethods");
    }

    public static String getAddWriteMethods() {
        return get("addWriteMethods");
    }
}
