/*
 * Offers the static entry points that the generated Dubbo provider code calls to test enablement,
 * open per-method and per-cluster statistics, and decide whether a call is traced. Three
 * aggregators are created in static fields and attached to the singleton instance in a static
 * block, and the provider filter and trace settings are read once from ConfigManager at class
 * load. A method-level filter limits which calls get detail statistics and which can be traced.
 * Traced calls are then passed through a per-class rate limiter or, when no filter map exists,
 * through a default one set by setDefaultTraceRateLimiter.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.provider;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.DubboProviderRateLimiter;
import com.netease.sentry.javaagent.collector.plugin.dubbo.Helper;
import com.netease.sentry.javaagent.collector.util.DoNotChange;

import java.util.Map;
import java.util.Set;

public class ProviderCollector extends Collector {
    
    /**
     * Holds the class name used when building generated source strings, such as in
     * EchoFilterTransformerForTrace.
     */
    public static String fullClassName;
    
    static {
        fullClassName = ProviderCollector.class.getName();
    }
    
    public static final String collectorName = "dubboProviderCollector";
    
    private static ProviderDetailAggregator dubboProviderDetailAggregator = new ProviderDetailAggregator();

    private static ProviderInfoAggregator dubboProviderInfoAggregator = new ProviderInfoAggregator();

    private static ProviderClusterAggregator providerClusterAggregator = new ProviderClusterAggregator();

    private static Map<String, Set<String>> specifiedProviderMap = ConfigManager.getSpecifiedProviderMethodMap();
    
    private static Map<String,DubboProviderRateLimiter> traceMap = ConfigManager.getDubboProviderTraceRl();
    
    private static DubboProviderRateLimiter defaultDubboProviderRateLimite;

    public static ProviderCollector instance = new ProviderCollector();

    private static boolean dubboCollectorDetail = ConfigManager.isDubboProviderCollectDetail();
    static {
        instance.addModelAggregator(dubboProviderDetailAggregator);
        instance.addModelAggregator(providerClusterAggregator);
        instance.addModelAggregator(dubboProviderInfoAggregator);

    }

    /**
     * The methods marked DoNotChange are named inside generated source strings, so renaming one or
     * changing its signature breaks the compile of the rewritten EchoFilter.
     */
    @DoNotChange
    public static boolean isEnabled() {
        return instance.isEnable();
    }

    @DoNotChange
    public static DubboProviderDetailStats onDetailStart(String className, String methodName,
        Class<?>[] parmsTypes, String clusterName) {
        return onDetailStart(className, methodName, convertClassToString(parmsTypes), clusterName);
    }

    @DoNotChange
    public static DubboProviderDetailStats onDetailStart(String className, String methodName,
        String[] parmsTypes, String clusterName) {
        // When the configuration turns off detail collection, the method returns null and the
        // generated code then records only cluster statistics.
        if(!dubboCollectorDetail){
            return null;
        }
        // With no filter map every method is collected. With a map such as {"com.Foo": ["bar"]},
        // com.Foo.bar is collected, com.Foo.baz and any unlisted class return null, and a class
        // mapped to an empty set has all its methods collected.
        if (specifiedProviderMap == null || specifiedProviderMap.isEmpty()) {
            // NOT SPECIFIED CASE, COLLECT ALL METHODS AS USUALLY
        } else {
            Set<String> methodSet = specifiedProviderMap.get(className);
            if (methodSet == null) {
                // clazz-case1: no such class type, ignore
                return null;
            } else if (methodSet.isEmpty()) {
                // clazz-case2: empty set, all methods
            } else {
                // clazz-case3: non-empty set, only specific methods
                if (!methodSet.contains(methodName)) {
                    // func-case1: not such function, ignore
                    return null;
                }
            }
        }
        String methodSig = Helper.generateProviderSignatureString(className, methodName, parmsTypes);
        return dubboProviderDetailAggregator.onStart(methodSig, clusterName);
    }
    
    @DoNotChange
    public static String[] convertClassToString(Class<?>[] parmsTypes){
        // Null or empty input gives an empty array, and null elements stay null in place; for
        // example {String.class, int[].class} gives {"String", "int[]"}.
        if (null == parmsTypes || 0 == parmsTypes.length){
            return new String[0];
        }
        String[] r = new String[parmsTypes.length];
        for (int i = 0; i < parmsTypes.length;i ++){
            if (null == parmsTypes[i]){
                r[i] = null;
            }else{
                r[i] = parmsTypes[i].getSimpleName();
            }
        }
        return r;
    }
    
    @DoNotChange
    public static DubboProviderClusterStats onClusterStart(String clusterName) {
        return providerClusterAggregator.onStart(clusterName);
    }

    @DoNotChange
    public static boolean traceEnable(String className,String methodName){
        // A call is traced only when the filter and trace maps are both non-empty, the class has a
        // non-empty method set containing the method, and the class's own rate limiter grants it.
        if (null != specifiedProviderMap && !specifiedProviderMap.isEmpty()){
            if (null != traceMap && !traceMap.isEmpty()){
                Set<String> methodSet = specifiedProviderMap.get(className);
                if (methodSet == null || methodSet.isEmpty()){
                    return false;
                }
                DubboProviderRateLimiter rl = traceMap.get(className);
                if (null == rl){
                    return false;
                }
                if (methodSet.contains(methodName) && rl.traceEnable()){
                    return true;
                }
            }
        }
        // The default rate limiter applies only when there is no filter map at all; a present but
        // empty filter map, or a filtered call that was not granted, returns false.
        if (null == specifiedProviderMap && null != defaultDubboProviderRateLimite){
            return defaultDubboProviderRateLimite.traceEnable();
        }
        return false;
    }

    @Override
    public String getCollectorName() {
        return collectorName;
    }
    
    public static void setDefaultTraceRateLimiter(double rateLimiterValue){
        defaultDubboProviderRateLimite = new DubboProviderRateLimiter(rateLimiterValue);
    }

    public static void setDubboVersion(String version) {
        dubboProviderInfoAggregator.setDubboVersion(version);
    }

    public static void setRegisterTypeDubbo() {
        dubboProviderInfoAggregator.setRegisterTypeDubbo();
    }

    public static void setRegisterTypeZookeeper() {
        dubboProviderInfoAggregator.setRegisterTypeZookeeper();
    }

    public static void setRegisterTypeMuticast() {
        dubboProviderInfoAggregator.setRegisterTypeMuticast();
    }

    public static void setRegisterTypeRedis() {
        dubboProviderInfoAggregator.setRegisterTypeRedis();
    }

}
