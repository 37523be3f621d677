/*
 * Statement call kinds; the st_ names match the StatementImpl wrapper labels.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

public enum StatementType{
    st_executeQuery, st_executeUpdate, st_execute, pst_executeQuery, pst_executeUpdate, pst_execute
}
