/*
 * Groups error and fatal log events by class, method, throwable type and level, keeping one
 * ExceptionLogStats per distinct key. The onError and onFatal methods build the key and feed that
 * key's stats. constructItemRow later drains each stats object into a row of the "detail" model
 * and adds the four key parts as columns.
 */
package com.netease.sentry.javaagent.collector.plugin.user;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.Map;

/**
 * 异常日志聚合类
 */
public class ExceptionLogAggregator extends MultiPrimaryKeyAggregator<ExceptionLogStats> {

    /**
     * Level values stored as the fourth key part and written to the row's "level" column.
     */
    public static String ERROR = "error";
    public static String FATAL = "fatal";
    @Override
    public String getModelName() {
        return "detail";
    }
    /**
     * Must stay 4, because every getValue call here passes exactly four parts and constructItemRow
     * reads indexes 0 to 3.
     */
    @Override
    protected int primaryKeyLength() {
        return 4;
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey key, ExceptionLogStats value) {
        // harvestAndReset clears the counters, and a null result means no log arrived since the
        // last harvest, so this key produces no row.
        Map<String, Object> map = value.harvestAndReset();
        if (map != null) {
            // Key order matches the getValue arguments: class, method, throwable type, level.
            map.put("class", key.get(0));
            map.put("method", key.get(1));
            map.put("type", key.get(2));
            map.put("level", key.get(3));
            return map;
        } else {
            return null;
        }
    }

    /**
     * 处理onError日志
     * @param classname
     * @param method
     * @param message
     * @param t
     */
    public void onError(String classname, String method, String message, Throwable t) {
        // Events without a throwable share the type "NONE". Otherwise the fully qualified class
        // name is used, such as java.lang.IllegalStateException, so each exception class gets its
        // own row.
        String type;
        if (t == null) {
            type = "NONE";
        } else {
            type = t.getClass().getName();
        }
        ExceptionLogStats stat = getValue(classname, method, type, ERROR);
        stat.onLog(message, t);
    }

    /**
     * 处理onError日志，没有异常信息
     * @param classname
     * @param method
     * @param message
     */
    public void onError(String classname, String method, String message) {
        // Passing null makes the type "NONE".
        this.onError(classname, method, message, null);
    }

    /**
     * 处理onFatal日志
     * @param classname
     * @param method
     * @param message
     * @param t
     */
    public void onFatal(String classname, String method, String message, Throwable t) {
        String type;
        if (t == null) {
            type = "NONE";
        } else {
            type = t.getClass().getName();
        }
        ExceptionLogStats stat = getValue(classname, method, type, FATAL);
        stat.onLog(message, t);
    }

    /**
     * 处理onFatal日志，没有异常信息
     * @param classname
     * @param method
     * @param message
     */
    public void onFatal(String classname, String method, String message) {
        this.onFatal(classname, method, message, null);
    }

    @Override
    protected Class<ExceptionLogStats> getValueType() {
        return ExceptionLogStats.class;
    }
}
