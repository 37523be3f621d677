/*
 * Collects per-method timing stats for instrumented Java methods and turns them into report rows.
 * A static resource factory, sized by ConfigManager.getMaxJavaMethodCount, pairs each integer
 * resource id with a ClassAndMethod and a MethodStatsVo slot. onStart fetches a slot's stats and
 * starts them, and harvest walks the slots and tags each row with its class and method names.
 */
package com.netease.sentry.javaagent.collector.plugin.method;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.ConcurrentResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class JavaMethodAggregator extends AbstractAggregator {

    public static ConcurrentResourceFactory<MethodStatsVo, ClassAndMethod> RESOURCE_FACTORY = new ConcurrentResourceFactory<>(ConfigManager.getMaxJavaMethodCount());

    @Override
    public List<Map<String, Object>> harvest() {
        // Size is read once, so ids registered while the loop runs wait for the next harvest; with
        // no ids the immutable shared empty list is returned.
        int size = RESOURCE_FACTORY.size();
        if (size == 0)
            return Collections.emptyList();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        AtomicReference<MethodStatsVo>[] allValues = RESOURCE_FACTORY.getAllValues();
        for (int resourceId = 0; resourceId < size; resourceId++) {
            MethodStatsVo stats = allValues[resourceId].get();
            if (stats == null)
                continue;
            // A row is kept only when stats.harvest returns one, and only then is the id used to
            // look up the class and method names.
            Map<String, Object> row = stats.harvest();
            if (row != null) {
                ClassAndMethod cam = RESOURCE_FACTORY.getReource(resourceId);
                row.put("class", cam.getClassName());
                row.put("method", cam.getMethodName());
                list.add(row);
            }
        }
        return list;
    }

    public MethodStatsVo onStart(int resourceId) {
        MethodStatsVo stats = RESOURCE_FACTORY.obtainValue(resourceId, MethodStatsVo.class);
        stats.onStart();
        return stats;
    }

    @Override
    public String getModelName() {
        return "method";
    }

}
