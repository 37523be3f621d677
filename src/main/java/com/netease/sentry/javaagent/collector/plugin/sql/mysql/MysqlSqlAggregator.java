/*
 * Keeps per-SQL execution statistics for the MySQL plugin, keyed by SQL text, and turns them into
 * report rows for the "sql" model. onStart turns the statement into a key, gets its SqlStats
 * through the inherited getValue and marks a start. onThrowable and onFinally then record the
 * error and the elapsed time on that same SqlStats object. At each collection constructItemRow
 * harvests the values and writes them into a row. When a slow-SQL threshold is set, it drops
 * entries that were not invoked during the period.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.config.SqlConfig;
import com.netease.sentry.javaagent.collector.druid.sql.visitor.ParameterizedOutputVisitorUtils;
import com.netease.sentry.javaagent.collector.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MysqlSqlAggregator extends SinglePrimaryKeyAggregator<SqlStats> {
    private static Logger LOG = CollectorLogFactory.getLogger(MysqlSqlAggregator.class);

    /**
     * When true, non-XA statements are parameterized so that runs differing only in literal values
     * share one key.
     */
    private boolean mergeSql;

    /**
     * Counts parameterize failures; the failure log is written only when this reads 0, which is at
     * the first failure.
     */
    private AtomicInteger failedParseCounter = new AtomicInteger(0);

    /**
     * Holds the first SQL text that failed to parameterize; later failures leave it unchanged.
     */
    private AtomicReference<String> parseFailedSql = new AtomicReference<String>();

    public MysqlSqlAggregator(boolean mergeSql) {
        super();
        this.mergeSql = mergeSql;
    }

    @Override
    public String getModelName() {
        return "sql";
    }


    @Override
    protected Map<String, Object> constructItemRow(String key,SqlStats value) {
        // harvest is called before the idle check, so it runs even for an entry that is then
        // removed.
        SqlStats.SqlStatsValue sv = value.harvest();
        //如果采集周期内，这句sql没有执行过并且阈值>0，就不发了
        if (!value.isInvoke()&& SqlConfig.getSqlThresholdMsec()>0) {
           this.removeValue(key);
            return null;
        } else {
            if(null==sv){
                return null;
            }
            // Clearing the flag means the statement must run again in the next period, or a
            // positive threshold will remove it then.
            value.setInvoke(false);
        }
        //只统计一个周期内执行过的sql
        Map<String, Object> row = new HashMap<String, Object>(13);
        // The MD5 of the key gives a fixed-length id next to the full text stored under sqlString.
        row.put("sql", Util.getMD5String(key));
        row.put("sqlString", key);
        row.put("runningCount", sv.getRunningCount());
        row.put("invokeCount", sv.getInvokeCount());
        row.put("totalTime", sv.getTotalTime());
        row.put("concurrentMax", sv.getConcurrentMax());
        row.put("maxTime", sv.getMaxTime());
        row.put("errorCount", sv.getErrorCount());
        row.put("lastError", sv.getLastError());
        row.put("ms0_10", sv.getMs0_10());
        row.put("ms10_100", sv.getMs10_100());
        row.put("ms100_1000", sv.getMs100_1000());
        row.put("s1_10", sv.getS1_10());
        row.put("s10_n", sv.getS10_n());
        row.put("updatedRowCount", sv.getUpdatedRowCount());
        row.put("readRowCount",sv.getReadRowCount());
        return row;
    }

    @Override
    protected Class<SqlStats> getValueType() {
        return SqlStats.class;
    }

    public SqlStats onStart(String sql,final String type){
        if (sql != null&&isEnable) {
            // XA commands carry transaction ids, so each kind collapses to one key, e.g. "XA START
            // 'x1'" becomes "XA START"; other XA commands such as XA ROLLBACK all share "XA". XA
            // statements are never parameterized.
            if (sql.startsWith("XA")) {
                if (sql.startsWith("XA START")) {
                    sql = "XA START";
                } else if (sql.startsWith("XA END")) {
                    sql = "XA END";
                } else if (sql.startsWith("XA PREPARE")) {
                    sql = "XA PREPARE";
                } else if (sql.startsWith("XA COMMIT")) {
                    sql = "XA COMMIT";
                } else {
                    sql = "XA";
                }

            } else if (mergeSql) {
                String dbtype = "mysql";
                try {
                    // On failure the raw text stays as the key, so that statement gets its own
                    // entry.
                    sql = ParameterizedOutputVisitorUtils.parameterize(sql, dbtype);
                } catch (Throwable t) {

                    //只在第一次解析失败时打印日志
                    if (failedParseCounter.get() == 0) {
                        LOG.log(Level.SEVERE, "failed to parameterize sql:" + sql + ":dbtype:" + dbtype,
                            t);
                    }

                    failedParseCounter.incrementAndGet();

                    if(parseFailedSql.get()==null){
                        parseFailedSql.set(sql);
                    }


                }
            }
            // getValue may return null; nothing is then recorded and null goes back to the caller,
            // which must not pass it to onThrowable or onFinally because both dereference their
            // stats argument.
            SqlStats stats = this.getValue(sql);
            if(null!=stats){
                stats.setKey(sql);
                stats.onStartWithoutTime();
            }
           return stats;
        }
        return  null;
    }

    public void onThrowable(SqlStats stat,Throwable th){
        stat.onThrowable(th);
    }

    public void onFinally(SqlStats stat,long timeused){
        stat.onFinallyWithTimeUsed(timeused);
    }
}
