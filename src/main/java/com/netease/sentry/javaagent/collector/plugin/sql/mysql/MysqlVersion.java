/*
 * Maps MySQL driver generations to a major version number for comparisons.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

public enum  MysqlVersion {
    UNKNOWN(-1f),V5_PLUS(5f),V6_PLUS(6f);
    float ver;
    MysqlVersion(float ver){
        this.ver=ver;
    }
}
