/*
 * Aggregates stats per distinct SQL string: onStart returns the OracleSqlStats keyed by the SQL
 * text through the parent's getValue. Each harvested row adds the text and its MD5 digest.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.util.Util;

import java.util.Map;

public class OracleSqlAgg extends SinglePrimaryKeyAggregator<OracleSqlStats> {
    @Override
    public String getModelName() {
        return "sql";
    }

    public OracleSqlStats onStart(String sql){
        // Returns null when the SQL is null or the aggregator is disabled, which the generated
        // code treats as "no SQL stats".
        if(null == sql || !isEnable){
            return null;
        }
        return getValue(sql);
    }

    @Override
    protected Map<String, Object> constructItemRow(String key, OracleSqlStats value) {
        Map<String,Object> result = value.harvest();
        // When the stats object's harvest returns null, this item yields a null row.
        if(null == result){
            return null;
        }
        result.put("sql", Util.getMD5String(key));
        result.put("sqlString",key);
        return result;
    }

    @Override
    protected Class<OracleSqlStats> getValueType() {
        return OracleSqlStats.class;
    }
}
