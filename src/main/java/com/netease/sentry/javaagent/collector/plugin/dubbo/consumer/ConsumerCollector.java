/*
 * Static entry point that injected consumer code calls into. It owns one detail, one cluster and
 * one info aggregator, registers all three on the single instance, and routes each call to the
 * matching one. Detail recording is gated by a configuration flag and an optional allow-list of
 * interfaces and methods, both read once at class load. The caller later feeds results and timings
 * into the per-call stats objects returned here.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.consumer;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.dubbo.Helper;
import com.netease.sentry.javaagent.collector.util.DoNotChange;

import java.util.Map;
import java.util.Set;

/**
 * 收集器
 */
public class ConsumerCollector extends Collector {

    private static ConsumerDetailAggregator dubboConsumerDetailAggregator = new ConsumerDetailAggregator();
    private static ConsumerClusterAggregator consumerClusterAggregator = new ConsumerClusterAggregator();
    private static ConsumerInfoAggregator consumerInfoAggregator = new ConsumerInfoAggregator();

    /**
     * Keys are service interface names and values are allowed method names; an empty set admits
     * every method of that interface.
     */
    private static Map<String, Set<String>> specifiedConsumerMap = ConfigManager.getSpecifiedConsumerMethodMap();

    /**
     * Static fields initialize in textual order, so the aggregators already exist when the static
     * block adds them to this instance.
     */
    public static ConsumerCollector instance = new ConsumerCollector();
    private static boolean dubboCollectorDetail = ConfigManager.isDubboConsumerCollectDetail();
    public static final String collectorName = "dubboConsumerCollector";

    static {
        instance.addModelAggregator(dubboConsumerDetailAggregator);
        instance.addModelAggregator(consumerClusterAggregator);
        instance.addModelAggregator(consumerInfoAggregator);
    }

    @Override
    public String getCollectorName() {
        return collectorName;
    }

    /**
     * used by transformer
     */
    public static boolean isEnabled() {
        // Lets generated code check the state through a static call, without holding the instance.
        return instance.isEnable();
    }

    /**
     * 将参数类型转换为简单类名后调用 onDetailStart
     */ // 不要更改
    @DoNotChange
    public static DubboConsumerDetailStats onDetailStart(String className, String methodName, Class<?>[] parmsTypes,
            String clusterName) {
        // Class arrays are reduced to simple names first, so both overloads build the same
        // signature.
        return onDetailStart(className, methodName, convertClassToString(parmsTypes), clusterName);
    }

    @DoNotChange
    public static DubboConsumerDetailStats onDetailStart(String className, String methodName, String[] parmsTypes,
            String clusterName) {
        // Returns null when detail collection is off, so callers must null-check the result, as
        // the generated code does.
        if (!dubboCollectorDetail) {
            return null;
        }

        // An absent or empty allow-list admits everything. Otherwise the interface must be listed,
        // and its set must be empty or contain the method. For example, with {Foo=[bar]}, Foo.bar
        // is recorded, while Foo.baz and every other interface get null.
        if (!(specifiedConsumerMap == null || specifiedConsumerMap.isEmpty())) {
            Set<String> methodSet = specifiedConsumerMap.get(className);
            if (methodSet == null) {
                return null;
            }
            if (!(methodSet.isEmpty() || methodSet.contains(methodName))) {
                return null;
            }
        }

        String methodSig = Helper.generateConsumerSignatureString(className, methodName, parmsTypes);
        DubboConsumerDetailStats stats = dubboConsumerDetailAggregator.onStart(methodSig, clusterName);
        return stats;
    }

    @DoNotChange
    public static String[] convertClassToString(Class<?>[] parmsTypes) {
        // Null or empty input gives an empty array, never null. A null element stays null. For
        // example, {String.class, int.class} becomes {"String","int"}.
        if (null == parmsTypes || 0 == parmsTypes.length) {
            return new String[0];
        }
        String[] r = new String[parmsTypes.length];
        for (int i = 0; i < parmsTypes.length; i++) {
            if (null == parmsTypes[i]) {
                r[i] = null;
            } else {
                r[i] = parmsTypes[i].getSimpleName();
            }
        }
        return r;
    }

    /**
     * Cluster stats ignore the detail flag and the allow-list.
     */
    public static DubboConsumerClusterStats onClusterStart(String clusterName) {
        return consumerClusterAggregator.onStart(clusterName);
    }

    /**
     * dubbo version 相关方法
     * 
     * @param version
     */
    public static void setDubboVersion(String version) {
        consumerInfoAggregator.setDubboVersion(version);
    }

    public static void setRegisterTypeDubbo() {
        consumerInfoAggregator.setRegisterTypeDubbo();
    }

    public static void setRegisterTypeZookeeper() {
        consumerInfoAggregator.setRegisterTypeZookeeper();
    }

    public static void setRegisterTypeMuticast() {
        consumerInfoAggregator.setRegisterTypeMuticast();
    }

    public static void setRegisterTypeRedis() {
        consumerInfoAggregator.setRegisterTypeRedis();
    }

}
