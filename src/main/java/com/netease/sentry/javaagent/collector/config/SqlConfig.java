package com.netease.sentry.javaagent.collector.config;

/**
 * Settings of the SQL collectors (MySQL, DDB).
 */
public class SqlConfig {

    /**
     * Slow-SQL threshold in milliseconds, from ConfigManager. Above 0 the "sql" model reports
     * only statements flagged as invoked in the interval; 0 or less reports every statement.
     */
    public static long getSqlThresholdMsec() {
        return ConfigManager.getSqlThresholdMsec();
    }
}
