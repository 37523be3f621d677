/*
 * Holds the jar version found for each logging library and turns them into rows for the
 * "logVersion" model. Each setter stores one value, and harvest emits one row, with keys logType
 * and version, for every value that is not null, in a fixed order from log4j to slf4j_log4j.
 */
package com.netease.sentry.javaagent.collector.plugin.exception;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogVersionAggregator extends AbstractAggregator{
    private String log4jVersion;
    private String log4j2Version;
    private String commonLogVersion;
    private String logBackVersion;
    private String slf4jApi;
    private String slf4j_jdk;
    private String slf4j_jcl;
    private String slf4j_simple;
    private String slf4j_log4j;

    @Override
    public String getModelName() {
        return "logVersion";
    }

    @Override
    public List<Map<String, Object>> harvest() {
        // The capacity of 1 is only a starting size; with all nine versions set, the list grows to
        // nine rows, and with none set it is empty.
        List<Map<String, Object>> ll = new ArrayList<Map<String, Object>>(1);
        if(log4jVersion != null){
            ll.add(makeRow("log4j",log4jVersion));
        }
        if(log4j2Version != null){
            ll.add(makeRow("log4j2",log4j2Version));
        }
        if(commonLogVersion != null){
            ll.add(makeRow("commonLog",commonLogVersion));
        }
        if(logBackVersion != null){
            ll.add(makeRow("logBack",logBackVersion));
        }
        if(slf4jApi != null){
            ll.add(makeRow("slf4j_api",slf4jApi));
        }
        if(slf4j_jdk != null){
            ll.add(makeRow("slf4j_jdk",slf4j_jdk));
        }
        if(slf4j_jcl != null){
            ll.add(makeRow("slf4j_jcl",slf4j_jcl));
        }
        if(slf4j_simple != null){
            ll.add(makeRow("slf4j_simple",slf4j_simple));
        }
        if(slf4j_log4j != null){
            ll.add(makeRow("slf4j_log4j",slf4j_log4j));
        }
        return ll;
    }

    /**
     * Builds a fresh map for each row, so the returned rows share no state.
     */
    private Map<String,Object> makeRow(String type, String value){
        Map<String,Object> row = new HashMap<String, Object>();
        row.put("logType",type);
        row.put("version",value);
        return row;
    }

    /**
     * Each setter overwrites the stored value, and passing null removes that library's row from
     * the next harvest.
     */
    public void setLog4jVersion(String v){
        log4jVersion=v;
    }

    public void setLog4j2Version(String v){
        log4j2Version=v;
    }

    public void setCommonLogVersion(String v){
        commonLogVersion=v;
    }

    public void setLogBackVersion(String v){
        logBackVersion=v;
    }

    public void setSlf4jApiVersion(String v){
        slf4jApi=v;
    }

    public void setSlf4j_jdk(String v){
        slf4j_jdk=v;
    }

    public void setSlf4j_jcl(String v){
        slf4j_jcl=v;
    }

    public void setSlf4j_simple(String v){
        slf4j_simple=v;
    }

    public void setSlf4j_log4j(String v){
        slf4j_log4j=v;
    }
}
