/*
 * Keeps one IntKey2Value2Stats per metric and key pair. onValue adds two numbers and a sample
 * string to it, and constructItemRow drains it into a row of the "value" model.
 */
package com.netease.sentry.javaagent.collector.plugin.user;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

public class IntKey2Value2Aggregator extends MultiPrimaryKeyAggregator<IntKey2Value2Stats> {

    /**
     * 返回统计数据的对象类型
     */
    @Override
    protected Class<IntKey2Value2Stats> getValueType() {
        return IntKey2Value2Stats.class;
    }

    @Override
    public String getModelName() {
        return "value";
    }

    /**
     * 对传递过来的值进行统计
     *
     * @param key 一级key
     * @param key2 二级key
     * @param value 需要统计的数据
     */
    public void onValue(String key, String key2, long value, long value2, String string) {
        // When disabled, values are dropped without creating or touching any stats.
        if (!isEnable()) {
            return;
        }
        IntKey2Value2Stats stats = getValue(key, key2);
        stats.onValue(value, value2, string);
    }


    /**
     * Matches the two parts passed to getValue in onValue and read back by constructItemRow.
     */
    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    /**
     * 将统计数据保存在一个Map中
     * @param key   多级别key
     * @param value 指标统计数据
     * @return 需要保存在数据库中的对象
     */
    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey key, IntKey2Value2Stats value) {
        // harvest resets the stats, and a null result means no value arrived since the previous
        // harvest, so this key yields no row.
        IntKey2Value2Stats.Int2Value v = value.harvest();
        if (v == null) {
            return null;
        }
        // Initial capacity sized for the six columns below.
        Map<String, Object> row = new HashMap<>(6);
        row.put("metric", key.get(0));
        row.put("key", key.get(1));
        row.put("value1", v.getValue1());
        row.put("value2", v.getValue2());
        row.put("count",  v.getCount());
        row.put("string",  v.getString());
        return row;
    }
}
