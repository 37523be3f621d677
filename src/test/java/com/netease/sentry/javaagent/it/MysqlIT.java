package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.SqlApp;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SqlApp's statements over MySQL Connector/J 5.1 (com.mysql.jdbc) and 8.0 (com.mysql.cj) against
 * the local MariaDB: the mysqlCollector rows the master receives.
 */
public class MysqlIT {

    static final String URL = "jdbc:mysql://127.0.0.1:3306/sentry_it?useSSL=false";
    /** Statements over it hold the driver's multi-host connection, not a ConnectionImpl. */
    static final String LOAD_BALANCED_URL = "jdbc:mysql:loadbalance://localhost:3306,localhost:3306/sentry_it?useSSL=false";

    @Test
    public void connectorJ51() throws Exception {
        try (AgentRun run = new AgentRun("mysql51", 2)) {
            run.libs("mysql51").start(SqlApp.class, URL, "sentry", "sentry", "it_old_driver", "90",
                    LOAD_BALANCED_URL);
            checkRows(run, "mysqlCollector", "it_old_driver", "127.0.0.1:3306:sentry_it",
                    "com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException", "5.1.49");
            assertTrue(run.output(), run.output().contains("multi-host: sum=15, count=3"));
        }
    }

    @Test
    public void connectorJ8() throws Exception {
        try (AgentRun run = new AgentRun("mysql8", 2)) {
            run.libs("mysql8").start(SqlApp.class, URL, "sentry", "sentry", "it_new_driver", "90",
                    LOAD_BALANCED_URL);
            checkRows(run, "mysqlCollector", "it_new_driver", "127.0.0.1:3306:sentry_it",
                    "java.sql.SQLSyntaxErrorException", "8.0.33");
            assertTrue(run.output(), run.output().contains("multi-host: sum=15, count=3"));
        }
    }

    /**
     * The rows of SqlApp's statements on table t (DdbApp's too). The collector gets its item from
     * the master at the agent's second heartbeat (30 s), after the program ran them all, so the
     * first report holds every count.
     */
    static void checkRows(AgentRun run, String collector, String t, String db, String exceptionType,
                          String driverVersion) throws InterruptedException {
        List<JsonObject> sql = run.awaitRows(collector, "sql", 90);
        Map<String, JsonObject> bySql = new HashMap<>();
        for (JsonObject row : sql) {
            bySql.put(row.get("sqlString").getAsString(), row);
        }
        // sqlString, invokeCount, updatedRowCount, readRowCount, errorCount; statements with
        // literals are merged by the druid parameterizer, prepared ones keep their text.
        Object[][] expected = {
                {"DROP TABLE IF EXISTS " + t, 1, 0, 0, 0},
                {"CREATE TABLE " + t + " (id INT PRIMARY KEY, name VARCHAR(20))", 1, 0, 0, 0},
                {"INSERT INTO " + t + "\nVALUES (?, ?)", 3, 3, 0, 0},
                {"INSERT INTO " + t + " VALUES (?, ?)", 2, 2, 0, 0},
                {"SELECT *\nFROM " + t + "\nWHERE id > ?", 1, 0, 4, 0},
                {"SELECT name FROM " + t + " WHERE id < ?", 1, 0, 3, 0},
                {"UPDATE " + t + " SET name = ? WHERE id < ?", 1, 2, 0, 0},
                {"SELECT FROM " + t, 1, 0, 0, 1}};
        assertEquals(bySql.keySet().toString(), expected.length, bySql.size());
        for (Object[] e : expected) {
            String key = (String) e[0];
            JsonObject row = bySql.get(key);
            assertEquals(key + " in " + bySql.keySet(), e[1], row == null ? null : row.get("invokeCount").getAsInt());
            assertEquals(key, e[2], row.get("updatedRowCount").getAsInt());
            assertEquals(key, e[3], row.get("readRowCount").getAsInt());
            assertEquals(key, e[4], row.get("errorCount").getAsInt());
        }
        AgentRun.find(run.rows(collector, "connection"), "db", db, "createdCount", 1, "destroyedCount", 1,
                "currentCount", 0, "invokeCount", 11, "errorCount", 1, "updatedRowCount", 7, "readRowCount", 7);
        AgentRun.find(run.rows(collector, "total"), "invokeCount", 11, "errorCount", 1, "updatedRowCount", 7,
                "readRowCount", 7);
        AgentRun.find(run.rows(collector, "exception"), "exceptionType", exceptionType, "count", 1,
                "sql", "SELECT FROM " + t);
        AgentRun.find(run.rows(collector, "info"), "driverVersion", driverVersion);
        assertFalse(run.agentLog(), run.agentLog().contains("failed to change byte code"));
    }
}
