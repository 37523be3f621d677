/*
 * Static entry points that instrumented driver code calls. They fan events out to four aggregators
 * that are registered on one shared instance. Statement events flow through onStart, onThrowable
 * and onFinally with a SqlStats handle. Connection events flow through onConnectionStart,
 * onConnectionException and onConnectionEnd with a ConnectionStats handle. The start methods
 * return null when the statement is prohibited, the id is negative, or tracking gives no stats.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.SqlConfig;

import java.util.Set;
import java.util.logging.Logger;

public class MysqlCollector extends Collector {

    private static final Logger LOGGER = CollectorLogFactory.getLogger(MysqlCollector.class);

    public static MysqlConnectionAggregator mysqlConnectionAggregator = new MysqlConnectionAggregator(Helper.CONNECTION_TARGET_MAP);
    public static MysqlSqlAggregator sqlAggregator = new MysqlSqlAggregator(ConfigManager.mergeSql());
    public static InfoAggregator infoAggregator = new InfoAggregator();
    public static MysqlExceptionAggregator exceptionAggregator = new MysqlExceptionAggregator();

    /**
     * The static block below runs after this initializer and the aggregator fields above, in
     * textual order, so every aggregator exists when it is added.
     */
    public static MysqlCollector instance = new MysqlCollector();

    private static Set<String> prohibitedSqlSet = ConfigManager.getMysqlProhibitedSqlSet();
    public static final String collectorName = "mysqlCollector";

    /**
     * Fixed at class initialization, which needs prohibitedSqlSet to be declared above it.
     */
    private static boolean hasProhibitedSql = !prohibitedSqlSet.isEmpty();
    @Override
    public String getCollectorName() {
        return collectorName;
    }
    static{
        instance.addModelAggregator(mysqlConnectionAggregator);
        instance.addModelAggregator(sqlAggregator);
        instance.addModelAggregator(infoAggregator);
        instance.addModelAggregator(exceptionAggregator);
    }

    public static void setDriverVersion(String v){
        infoAggregator.setDriverVersion(v);
    }

    public static SqlStats onStart(String sql,String type){
        log("onStart:%s, %s",sql,type);
        // Exact string match on the SQL text; a prohibited statement gets no SqlStats.
        if(hasProhibitedSql && prohibitedSqlSet.contains(sql)) return null;
        return sqlAggregator.onStart(sql,type);
    }

    public static void onThrowable(SqlStats stat,Throwable th){
        log("onThrowable: err->%s,",th);
        stat.onThrowable(th);
    }

    public static void onFinally(SqlStats stat, long timeUsed,int updatedRowCount,int readRowCount){
        log("onFinally:state->%s, time->%s, ur->%s, rr=>%s\n",stat,timeUsed,updatedRowCount,readRowCount);
        // Negative row counts are clamped to 0 so they cannot subtract from the sums, for example
        // -1 becomes 0.
        if(updatedRowCount<0) updatedRowCount=0;
        if(readRowCount<0) readRowCount=0;
        stat.onFinally(timeUsed,updatedRowCount,readRowCount);
        // The configured threshold is in milliseconds and is scaled to nanoseconds with a long
        // multiply, so a 500 ms threshold means 500,000,000 ns, and a call of exactly that length
        // calls setInvoke(true).
        if(timeUsed >= SqlConfig.getSqlThresholdMsec() * 1000000L){
            stat.setInvoke(true);
        }
    }

    public static void onConnectionCreated(int connection_id){
        log("onConnectionCreated:%s",connection_id);
        // Negative ids are skipped; the injected id field defaults to -1 for connections whose
        // constructor did not register a target.
        if(connection_id>=0){
            mysqlConnectionAggregator.onConnectionCreated(connection_id);
        }
    }
    public static void onConnectionDestoyed(int connection_id){
        log("onConnectionDestoyed:%s",connection_id);
        if(connection_id>=0){
            mysqlConnectionAggregator.onConnectionDestoyed(connection_id);
        }
    }

    public static ConnectionStats onConnectionStart(int connectionId, String sql){
        if(connectionId<0) return null;
        ConnectionStats ret = mysqlConnectionAggregator.onConnectionStart(connectionId);

        log("onConnectionStart:%s, sql->%s, ret->%s",connectionId,sql,ret);
        return ret;
    }

    public static void onConnectionException(ConnectionStats st, Throwable t, String sql){
        log("onConnectionException: err->%s, sql->%s",t,sql);
        // The error is counted both on the target's stats and in the exception aggregator, which
        // keys it by exception and cause type.
        st.onError(sql);
        exceptionAggregator.onThrowable(t, sql);
    }

    public static void onConnectionEnd(long timeUsed, ConnectionStats st, String sql, int updatedCount, int readRowCount){
        log("onConnectionEnd:cost->%s, sql->%s, uc->%s, rc->%s",timeUsed,sql,updatedCount,readRowCount);
        // Negative counts are clamped as in onFinally before they reach the target's totals.
        if(updatedCount<0) updatedCount=0;
        if(readRowCount<0) readRowCount=0;
        st.onFinally(timeUsed,sql,updatedCount,readRowCount);
    }

    private static void log(Object msg,Object...args){
    }
}
