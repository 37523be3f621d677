/*
 * Keeps the registry of collectors by name and sets the row limits of their aggregators. init
 * reads maxRows.* entries from CollectorInitializer.sysProps into aggregatorMaxRowsMap and then
 * sets fixed or configured limits on the built-in collector instances, so it must run after
 * CollectorInitializer.init has stored the properties. register adds a collector under a unique
 * non-blank name and enables it when ConfigData has a monitor item for that name. The getters
 * expose either the live map or a snapshot copy.
 */
package com.netease.sentry.javaagent.collector;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.harvest.ConfigData;
import com.netease.sentry.javaagent.collector.plugin.dubbo.consumer.ConsumerCollector;
import com.netease.sentry.javaagent.collector.plugin.dubbo.provider.ProviderCollector;
import com.netease.sentry.javaagent.collector.plugin.exception.ExceptionCollector;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.HttpClient4Collector;
import com.netease.sentry.javaagent.collector.plugin.jvm.JVMCollector;
import com.netease.sentry.javaagent.collector.plugin.jvm.JVMInfoCollector;
import com.netease.sentry.javaagent.collector.plugin.method.JavaMethodCollector;
import com.netease.sentry.javaagent.collector.plugin.okhttp.monitor.OkHttpCollector;
import com.netease.sentry.javaagent.collector.plugin.tomcat.TomcatCollector;
import com.netease.sentry.javaagent.collector.plugin.url.UrlStatsCollector;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectorManager {

    private static Logger LOG = CollectorLogFactory.getLogger(CollectorManager.class);

    /**
     * Concurrent map keyed by collector name, so registration and lookups can happen from
     * different threads.
     */
    private static ConcurrentMap<String, Collector> collectorMap = new ConcurrentHashMap<String, Collector>();

    /**
     * Plain HashMap filled by init. Keys are the text after "maxRows." and values are the parsed
     * limits.
     */
    public static Map<String, Integer> aggregatorMaxRowsMap = new HashMap<String, Integer>();

    public static void init() {
        // 读取以maxRows.开头的配置项作为聚合器最大行数
        setCollectorAggregatorMaxRowCountConfig();

        // Fixed limits of 500 for the JVM and Tomcat collectors; the exception, method, URL and
        // Dubbo collectors take their limits from ConfigManager.
        JVMInfoCollector.instance.setMaxRowCount(500);
        JVMCollector.instance.setMaxRowCount(500);
        ExceptionCollector.instance.setMaxRowCount(ConfigManager.getMaxExceptionCount());
        JavaMethodCollector.instance.setMaxRowCount(ConfigManager.getMaxJavaMethodCount());

        UrlStatsCollector.instance.setMaxRowCount(ConfigManager.getMaxUrlCount());

        TomcatCollector.instance.setMaxRowCount(500);

        ConsumerCollector.instance.setMaxRowCount(ConfigManager.getDubboConsumerMaxRows());
        ProviderCollector.instance.setMaxRowCount(ConfigManager.getDubboProviderMaxRows());

        // Cluster invocation aggregators get larger fixed limits: 1000 for the HTTP clients and
        // 1500 for URLs.
        HttpClient4Collector.CLUSTER_INVOCATION_AGGREGATOR.setMaxRowCount(1000);
        OkHttpCollector.CLUSTER_INVOCATION_AGGREGATOR.setMaxRowCount(1000);

        UrlStatsCollector.CLUSTER_INVOCATION_AGGREGATOR.setMaxRowCount(1500);
    }

    private static void setCollectorAggregatorMaxRowCountConfig() {
        String prefix = "maxRows.";
        int prefixLenth = prefix.length();
        Iterator<Entry<Object, Object>> iter = CollectorInitializer.sysProps.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Object, Object> entry = iter.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Only entries whose key and value are both strings are considered.
            if (!(key instanceof String) || !(value instanceof String)) {
                continue;
            }
            String skey = (String) key;
            String svalue = (String) value;
            if (skey.startsWith(prefix)) {
                String collectorAndModelName = skey.substring(prefixLenth);
                // Example: maxRows.X=2000 stores 2000 under X. A value of 20000 exceeds 10000 and
                // becomes 500, and "abc" fails to parse, is logged and stores 500.
                int maxSize = 500;
                try {
                    maxSize = Integer.parseInt(svalue);
                    if (maxSize > 10000) {
                        maxSize = 500;
                    }
                }catch (Exception e){
                    LOG.log(Level.SEVERE,"wrong data type:"+svalue,e);
                }
                aggregatorMaxRowsMap.put(collectorAndModelName, maxSize);

            }
        }
    }

    /**
     * 注册收集器
     */
    public static void register(Collector collector) {
        if (StringUtils.isBlank(collector.getCollectorName())) {
            LOG.severe("collector name is null ............................");
            return;
        }
        // Duplicate names are rejected, so the first collector registered under a name wins.
        if (collectorMap.containsKey(collector.getCollectorName())) {
            LOG.severe("collector " + collector.getCollectorName() + " already exists!  ............................");
            return;
        }
        // Enabling happens only here. A collector without a monitor item keeps whatever enable
        // state it already has.
        if (null != ConfigData.getMonitorItemByCollectorName(collector.getCollectorName())) {
            collector.setEnable(true);
        }
        collectorMap.put(collector.getCollectorName(), collector);
    }

    /**
     * 获取所有的收集器
     */
    public static Collection<Collector> getAllCollectors() {
        // Returns the live values view of the map, which reflects later registrations.
        return collectorMap.values();
    }

    /**
     * 根据名称获取收集器
     */
    public static Collector getCollector(String name) {
        return collectorMap.get(name);
    }

    /**
     * 获取一份收集器的拷贝
     */
    public static Map<String, Collector> newCopyOfCollectors() {
        // Snapshot that later registrations do not change; the collector objects themselves are
        // still shared.
        Map<String, Collector> map = new HashMap<String, Collector>();
        map.putAll(collectorMap);
        return map;
    }
}
