package com.netease.sentry.javaagent.collector.plugin.user;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户指标聚合对象
 *
 */
public class IntKeyValueAggregator extends SinglePrimaryKeyAggregator<IntKeyValueStats> {

    /**
     * 将统计数据保存在一个Map中
     * @param key   指标名字
     * @param value 指标统计数据
     * @return 需要保存在数据库中的对象
     */
    @Override
    protected Map<String, Object> constructItemRow(String key, IntKeyValueStats value) {
        // A null harvest means no values arrived for this metric since the last harvest, so it
        // produces no row.
        IntKeyValueStats.IntValue v = value.harvest();
        if (v == null) {
            return null;
        }
        Map<String, Object> row = new HashMap<>(5);
        row.put("metric", key);
        row.put("sum", v.getSum());
        row.put("max", v.getMax());
        row.put("min", v.getMin());
        row.put("count",  v.getCount());
        return row;
    }
    @Override
    public String getModelName() {
        return "value";
    }

    /**
     * 返回统计数据的对象类型
     */
    @Override
    protected Class<IntKeyValueStats> getValueType() {
        return IntKeyValueStats.class;
    }

    /**
     * 对传递过来的值进行统计
     * @param key 指标名字
     * @param value 需要统计的数据
     */
    public void onValue(String key, Long value) {
        // When the aggregator is disabled, values are dropped before a stats entry is created.
        if (!isEnable()) {
            return;
        }
        IntKeyValueStats stats = getValue(key);
        // The Long is unboxed here, so a null value throws NullPointerException. Its callers
        // pass a primitive long.
        stats.onValue(value);
    }
}
