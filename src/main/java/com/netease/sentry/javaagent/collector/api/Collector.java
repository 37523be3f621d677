/*
 * Base for a collector that owns a list of model aggregators and merges their rows into one report
 * keyed by model name. Constructing any subclass registers it with CollectorManager, and
 * subclasses outside the agent's package are also recorded in CollectorsToRegister. Aggregators
 * added through addModelAggregator get a configured row cap and follow setEnable, setMaxRowCount
 * and harvest. Per-opposite-end aggregators are created lazily, one per peer and class, and are
 * held in a separate map, so none of those list-wide calls reach them.
 */
package com.netease.sentry.javaagent.collector.api;

import com.netease.sentry.javaagent.collector.CollectorManager;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.OppositeEndMonitorInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * 每个收集器分为普通收集器和旁路收集器：
 * 普通收集器：顾名思义是对未分类信息经过分类后再输出
 * 旁路收集器：就是根据对端机器信息分类
 */
public abstract class Collector {
    private final List<ModelAggregator> aggrlist = new ArrayList<ModelAggregator>();
    private final Map<OppositeEndMonitorInfo, Map<String, ModelAggregator>> oppoAggHolder = new ConcurrentHashMap<OppositeEndMonitorInfo, Map<String, ModelAggregator>>(2);
    private volatile boolean isEnable = false;
    // Collectors outside this package are treated as user collectors
    private static final String AGENT_COLLECTOR_PREFIX = "com.netease.sentry.javaagent.collector";

    /**
     * Runs before the subclass constructor body, so getCollectorName must return without using
     * subclass fields.
     */
    protected Collector() {
        CollectorManager.register(this);

        boolean isUserCollector = !this.getClass().getName().startsWith(AGENT_COLLECTOR_PREFIX);
        if (isUserCollector) {
            CollectorsToRegister.register(getCollectorName());
        }
    }

    public List<ModelAggregator> getModelAggregatorList() {
        return this.aggrlist;
    }

    public Map<OppositeEndMonitorInfo, Map<String, ModelAggregator>> getOppoAggMap() {
        return oppoAggHolder;
    }

    protected void addModelAggregator(ModelAggregator aggr) {
        if (aggr != null) {
            this.aggrlist.add(aggr);
            String collectorNameAndModelName = this.getCollectorName() + "." + aggr.getModelName();
            // The lookup key joins the collector and model names with a dot, so collector c and
            // model m give c.m; with no entry the aggregator keeps its own cap.
            Integer maxRows = CollectorManager.aggregatorMaxRowsMap.get(collectorNameAndModelName);
            if (maxRows != null) {
                aggr.setMaxRowCount(maxRows);
            }
        }
    }

    /**
     * Lookup path without a lock; only a miss at either map level takes the synchronized
     * addOppoAgg. Lookups depend on OppositeEndMonitorInfo's equals and hashCode.
     */
    public ModelAggregator getOppoModelAggregator(OppositeEndMonitorInfo oppEndMonitorInfo, Class<? extends ModelAggregator> aggClass) {
        String aggClassName = aggClass.getName();
        Map<String, ModelAggregator> aggMap = oppoAggHolder.get(oppEndMonitorInfo);
        if (aggMap == null) {
            return addOppoAgg(oppEndMonitorInfo, aggClass);
        }
        ModelAggregator agg = aggMap.get(aggClassName);
        if (agg == null) {
            return addOppoAgg(oppEndMonitorInfo, aggClass);
        }
        return agg;
    }

    /**
     * Rechecks both map levels under the lock, so concurrent first calls for the same peer and
     * class create only one aggregator.
     */
    private synchronized ModelAggregator addOppoAgg(OppositeEndMonitorInfo oppEndMonitorInfo, Class<? extends ModelAggregator> aggClass) {
        String aggClassName = aggClass.getName();
        Map<String, ModelAggregator> aggMap = oppoAggHolder.get(oppEndMonitorInfo);
        if (aggMap == null) {
            oppoAggHolder.put(oppEndMonitorInfo, new ConcurrentHashMap<String, ModelAggregator>(2));
            aggMap = oppoAggHolder.get(oppEndMonitorInfo);
        }
        if (aggMap.get(aggClassName) == null) {
            try {
                // The aggregator class needs an accessible no-argument constructor; a failure
                // reaches the caller as a RuntimeException.
                aggMap.put(aggClassName, aggClass.newInstance());
            } catch (InstantiationException e) {
                throw new RuntimeException("must have a default construct method!", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("IllegalAccessException!", e);
            }
        }

        return aggMap.get(aggClassName);

    }

    public abstract String getCollectorName();

    public void setMaxRowCount(int rowcount) {
        List<ModelAggregator> list = getModelAggregatorList();
        if (list != null) {
            for (ModelAggregator ma : list) {
                ma.setMaxRowCount(rowcount);
            }
        }
    }

    public void setMaxRowCount(String modelName, int rowCount) {
        List<ModelAggregator> list = getModelAggregatorList();
        if (list != null) {
            for (ModelAggregator ma : list) {
                // Every aggregator whose model name matches is updated, not only the first.
                if (ma.getModelName().equals(modelName)) {
                    ma.setMaxRowCount(rowCount);
                }
            }
        }
    }

    public void setEnable(boolean flag) {
        this.isEnable = flag;
        List<ModelAggregator> ll = this.getModelAggregatorList();
        if (ll == null || ll.isEmpty()) {
            return;
        }

        for (ModelAggregator agg : ll) {
            agg.setEnable(flag);
        }
    }

    public boolean isEnable() {
        return this.isEnable;
    }

    public Map<String, List<Map<String, Object>>> harvest() {
        List<ModelAggregator> ll = this.getModelAggregatorList();
        // Null only when there are no aggregators; otherwise an empty map means nothing was
        // reported.
        if (ll == null || ll.isEmpty()) {
            return null;
        }
        Map<String, List<Map<String, Object>>> map = new HashMap<String, List<Map<String, Object>>>();
        for (ModelAggregator agg : ll) {
            List<Map<String, Object>> ls = agg.harvest();
            if (ls != null && !ls.isEmpty()) {
                // Aggregators that share a model name overwrite each other here, so the last one
                // in list order wins.
                map.put(agg.getModelName(), ls);
            }
        }
        return map;
    }

    /*
     * 启动时是否收集一次
     */
    public boolean isCollectOnStart() {
        return false;
    }

    /*
     * 收集完之后再处理
     */
    public Map<String, List<Map<String, Object>>> afterHarvest(Map<String,List<Map<String, Object>>> collected) {
        return null;
    }
}
