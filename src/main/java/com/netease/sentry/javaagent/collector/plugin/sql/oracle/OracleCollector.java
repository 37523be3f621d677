/*
 * Serves as the static entry point for generated statement code. It registers the info, connection
 * and SQL aggregators on one shared collector instance and hands out per-connection and per-SQL
 * stats objects; class initialization runs the static block before any of these methods can be
 * used.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.oracle;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.util.DoNotChange;

public class OracleCollector extends Collector {
    private static OracleInfoAgg infoAgg=new OracleInfoAgg();
    private static OracleConnectionAgg connectionAgg = new OracleConnectionAgg();
    private static OracleSqlAgg oracleSqlAgg = new OracleSqlAgg();
    public static OracleCollector collector = new OracleCollector();

    static {
        collector.addModelAggregator(infoAgg);
        collector.addModelAggregator(connectionAgg);
        collector.addModelAggregator(oracleSqlAgg);
    }

    @Override
    public String getCollectorName() {
        return "oracleCollector";
    }

    public static void setDriverVersion(String version){
        infoAgg.setDriverVersion(version);
    }

    /**
     * A negative id, such as the field's default of -1 when none was assigned, yields null, so the
     * generated code skips connection stats.
     */
    @DoNotChange
    public static OracleConnectionStats onConnectionStart(int connectionId) {
        if (connectionId < 0) {
            return null;
        }
        return connectionAgg.onConnectionStart(connectionId);
    }

    @DoNotChange
    public static OracleSqlStats onSqlStart(String originalSql) {
        if (null == originalSql) {
            return null;
        }
        return oracleSqlAgg.onStart(originalSql);
    }

    @DoNotChange
    public static boolean isCollectorEnable() {
        return collector.isEnable();
    }

}
