/*
 * Groups driver exceptions by a two-part key, the exception class and its cause's class. Each key
 * owns a MysqlExceptionValue, and a row merges that value's drained fields with both key parts.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.Map;

public class MysqlExceptionAggregator extends MultiPrimaryKeyAggregator<MysqlExceptionValue> {
    @Override
    public String getModelName() {
        return "exception";
    }

    @Override
    protected Class<MysqlExceptionValue> getValueType() {
        return MysqlExceptionValue.class;
    }

    public void onThrowable(Throwable t,String sql){
        String type = t.getClass().getName();
        Throwable c = t.getCause();
        String clause;
        if(c==null){
            // A throwable with no cause is keyed under the fixed text "NONE".
            clause = "NONE";
        }else{
            clause = c.getClass().getName();
        }
        MysqlExceptionValue v = getValue(type,clause);
        v.onThrowable(t, sql);
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey key,MysqlExceptionValue value) {
        Map<String,Object> v = value.harvest();
        // A key with no exceptions since the last harvest gives null.
        if(v!=null){
            v.put("exceptionType",key.get(0));
            v.put("causeType",key.get(1));
            return v;
        }
        return null;
    }    
}
