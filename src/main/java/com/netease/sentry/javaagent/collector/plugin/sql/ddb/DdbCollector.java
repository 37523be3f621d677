/*
 * Static entry points that bytecode injected into DDB connection and statement classes calls,
 * routing each event to one of four aggregators registered on a single shared collector.
 * Connection lifecycle and timing go to the connection aggregator, keyed by ids from
 * DdbHelper.CONNECTION_TARGET_MAP. Per-statement stats go to the SQL aggregator, errors to the
 * exception aggregator, and the driver version to the info aggregator. A null return or a negative
 * id tells the generated code to skip later callbacks for that call.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.ddb;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.SqlConfig;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.ConnectionStats;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.InfoAggregator;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.MysqlConnectionAggregator;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.MysqlExceptionAggregator;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.MysqlSqlAggregator;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.SqlStats;

import java.util.Set;
import java.util.logging.Logger;

public class DdbCollector extends Collector {

    private static final Logger LOGGER = CollectorLogFactory.getLogger(DdbCollector.class);

    public static MysqlConnectionAggregator mysqlConnectionAggregator = new MysqlConnectionAggregator(DdbHelper.CONNECTION_TARGET_MAP);

    public static MysqlSqlAggregator sqlAggregator = new MysqlSqlAggregator(ConfigManager.isDdbMergeSqlOn());

    public static InfoAggregator infoAggregator = new InfoAggregator();

    public static MysqlExceptionAggregator exceptionAggregator = new MysqlExceptionAggregator();

    /**
     * Created after the aggregators above, so the static block below can register all of them on
     * it.
     */
    public static DdbCollector instance = new DdbCollector();

    private static Set<String> prohibitedSqlSet = ConfigManager.getMysqlProhibitedSqlSet();

    public static final String collectorName = "nssDdbCollector";

    /**
     * Must stay below prohibitedSqlSet because it reads that field during static initialization;
     * it lets onStart skip the set lookup when nothing is prohibited.
     */
    private static boolean hasProhibitedSql = !prohibitedSqlSet.isEmpty();

    static {
        instance.addModelAggregator(mysqlConnectionAggregator);
        instance.addModelAggregator(sqlAggregator);
        instance.addModelAggregator(infoAggregator);
        instance.addModelAggregator(exceptionAggregator);
    }

    @Override
    public String getCollectorName() {
        return collectorName;
    }

    public static void setDriverVersion(String v) {
        infoAggregator.setDriverVersion(v);
    }

    /**
     * Matching is exact string equality: with a set holding "select 1", that statement gets null
     * and is not tracked, but "SELECT 1" is still tracked.
     */
    public static SqlStats onStart(String sql, String type) {
        log("onStart:%s, %s", sql, type);
        if (hasProhibitedSql && prohibitedSqlSet.contains(sql)) {
            return null; // return null to prevent following callback
        }
        return sqlAggregator.onStart(sql, type);
    }

    public static void onThrowable(SqlStats stat, Throwable th) {
        log("onThrowable: err->%s,", th);
        stat.onThrowable(th);
    }

    /**
     * Negative counts, such as the -1 from extractReadCount for an unknown result type, become 0.
     * The threshold in milliseconds is multiplied by 1000000L to get nanoseconds, in long
     * arithmetic, to match System.nanoTime. For example, a threshold of 200 gives 200,000,000 ns,
     * so a 250 ms call is marked for invoke.
     */
    public static void onFinally(SqlStats stat, long timeUsed, int updatedRowCount, int readRowCount) {
        log("onFinally:state->%s, time->%s, ur->%s, rr=>%s\n", stat, timeUsed, updatedRowCount, readRowCount);
        if (updatedRowCount < 0) updatedRowCount = 0;
        if (readRowCount < 0) readRowCount = 0;
        stat.onFinally(timeUsed, updatedRowCount, readRowCount);
        if (timeUsed >= SqlConfig.getSqlThresholdMsec() * 1000000L) {
            stat.setInvoke(true);
        }
    }

    /**
     * Ids below 0 belong to connections whose constructor hook assigned no id (the field default
     * is -1), and they are ignored.
     */
    public static void onConnectionCreated(int connection_id) {
        log("onConnectionCreated:%s", connection_id);
        if (connection_id >= 0) mysqlConnectionAggregator.onConnectionCreated(connection_id);
    }

    public static void onConnectionDestoyed(int connection_id) {
        log("onConnectionDestoyed:%s", connection_id);
        if (connection_id >= 0) mysqlConnectionAggregator.onConnectionDestoyed(connection_id);
    }

    /**
     * A null return makes the wrapped statement method skip timing and every connection callback
     * for that call.
     */
    public static ConnectionStats onConnectionStart(int connectionId, String sql) {
        if (connectionId < 0) return null;
        ConnectionStats ret = mysqlConnectionAggregator.onConnectionStart(connectionId);
        log("onConnectionStart:%s, sql->%s, ret->%s", connectionId, sql, ret);
        return ret;
    }

    public static void onConnectionException(ConnectionStats st, Throwable t, String sql) {
        log("onConnectionException: err->%s, sql->%s", t, sql);
        st.onError(sql);
        exceptionAggregator.onThrowable(t, sql);
    }

    /**
     * Negative counts are clamped to 0 here as well, before they reach the connection stats.
     */
    public static void onConnectionEnd(long timeUsed, ConnectionStats st, String sql, int updatedCount, int readRowCount) {
        log("onConnectionEnd:cost->%s, sql->%s, uc->%s, rc->%s", timeUsed, sql, updatedCount, readRowCount);
        if (updatedCount < 0) updatedCount = 0;
        if (readRowCount < 0) readRowCount = 0;
        st.onFinally(timeUsed, sql, updatedCount, readRowCount);
    }

    /**
     * The body is empty, so each log call above produces no output; its arguments are still
     * evaluated.
     */
    private static void log(Object msg, Object... args) {
    }
}
