/*
 * Tests the keys of the MySQL SQL aggregator and the sqlThresholdMsec filter. settings
 * re-initialises ConfigManager with only the threshold, so each test sets its own. start opens
 * stats under "st_execute". rowsBySql harvests and indexes the rows by sqlString. The first test
 * compares merged and raw keys. The second test feeds statements through both the MySQL and DDB
 * collectors, then checks the kept rows and that a harvest removes them.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.sql.ddb.DdbCollector;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * The keys of the "sql" model (merging by the relocated druid parameterizer, XA folding) and the
 * slow-SQL threshold that decides which keys are reported.
 */
public class SqlKeyRulesTest {

    private static void settings(String thresholdMsec) {
        Properties props = new Properties();
        props.setProperty("sqlThresholdMsec", thresholdMsec);
        ConfigManager.init(null, props, "app", "app-1");
    }

    private static SqlStats start(MysqlSqlAggregator agg, String sql) {
        return agg.onStart(sql, "st_execute");
    }

    private static Map<String, Map<String, Object>> rowsBySql(MysqlSqlAggregator agg) {
        Map<String, Map<String, Object>> rows = new HashMap<String, Map<String, Object>>();
        List<Map<String, Object>> harvested = agg.harvest();
        // A harvest with nothing to report can return null, which is treated as no rows.
        for (Map<String, Object> row : harvested == null ? java.util.Collections.<Map<String, Object>>emptyList() : harvested) {
            rows.put((String) row.get("sqlString"), row);
        }
        return rows;
    }

    @Test
    public void mergeSqlKeysStatementsByTheirParameterizedText() {
        // A threshold of 0 reports every statement, so only the keys decide the rows.
        settings("0");
        MysqlSqlAggregator merged = new MysqlSqlAggregator(true);
        MysqlSqlAggregator raw = new MysqlSqlAggregator(false);
        for (String sql : new String[]{"select * from t where id = 5 and name='x'", "select * from t where id = 6 and name='y'",
                "XA START 'a'", "XA START 'b'", "XA ROLLBACK 'a'", "SELEC broken FROM t"}) {
            // Each statement is finished once in each aggregator at 1,000,000 ns (1 ms).
            MysqlCollector.onFinally(start(merged, sql), 1000000L, 0, 0);
            MysqlCollector.onFinally(start(raw, sql), 1000000L, 0, 0);
        }
        Map<String, Map<String, Object>> rows = rowsBySql(merged);
        // The two selects differ only in literals and share one parameterized text. Both XA START
        // forms fold to "XA START" and XA ROLLBACK to "XA". Text that cannot be parsed stays as
        // written.
        assertEquals(new HashSet<String>(Arrays.asList("SELECT *\nFROM t\nWHERE id = ?\n\tAND name = ?", "XA START", "XA",
                "SELEC broken FROM t")), rows.keySet());
        assertEquals(2, rows.get("SELECT *\nFROM t\nWHERE id = ?\n\tAND name = ?").get("invokeCount"));
        assertEquals(2, rows.get("XA START").get("invokeCount"));
        assertEquals("unparseable SQL keeps its text", 1, rows.get("SELEC broken FROM t").get("invokeCount"));

        rows = rowsBySql(raw);
        // Without merging, the six statements give five rows, so the two selects stay apart while
        // some XA statements still fold together.
        assertEquals(5, rows.size());
        assertEquals(1, rows.get("select * from t where id = 5 and name='x'").get("invokeCount"));
    }

    @Test
    public void aThresholdInMillisecondsKeepsOnlyStatementsAtOrAboveIt() {
        settings("100");
        MysqlSqlAggregator agg = new MysqlSqlAggregator(false);
        // 99,000,000 ns is 99 ms, below 100, while 100,000,000 ns is exactly 100 ms and is kept.
        MysqlCollector.onFinally(start(agg, "mysql fast"), 99000000L, 0, 0);
        MysqlCollector.onFinally(start(agg, "mysql slow"), 100000000L, 0, 0);
        DdbCollector.onFinally(start(agg, "ddb fast"), 5000000L, 0, 0);
        // The DDB path uses the same threshold: 5 ms is dropped and 2000 ms is kept.
        DdbCollector.onFinally(start(agg, "ddb slow"), 2000000000L, 0, 0);
        assertEquals(new HashSet<String>(Arrays.asList("mysql slow", "ddb slow")), rowsBySql(agg).keySet());
        assertEquals("reported statements wait for their next slow run", 0, rowsBySql(agg).size());

        settings("0");
        // With the threshold back at 0, even 1000 ns (0 ms) is reported.
        MysqlCollector.onFinally(start(agg, "mysql fast"), 1000L, 0, 0);
        assertEquals(1, rowsBySql(agg).get("mysql fast").get("invokeCount"));
    }
}
