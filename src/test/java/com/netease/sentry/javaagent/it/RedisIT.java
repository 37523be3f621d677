/*
 * Runs the Jedis and Lettuce programs under the agent against the Redis server and checks their
 * collector rows. Both programs run the same command sequence, so assertCounts holds one table of
 * counts and errors for the detail and action rows. Each test also checks the client-specific
 * host, total, exception, connection and info rows.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.collector.plugin.redis.RedisConnectStats.ConnStatus;
import com.netease.sentry.javaagent.it.apps.JedisApp;
import com.netease.sentry.javaagent.it.apps.LettuceApp;
import org.junit.Test;

import java.util.List;

import static com.netease.sentry.javaagent.it.AgentRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jedis and Lettuce against redis-server on 127.0.0.1:6379. The collectors are announced at the
 * second registration (30 s after start); the calls made before are reported then.
 */
public class RedisIT {

    /**
     * Read from it.redis.port, falling back to 6379, and passed as the first program argument.
     */
    private static final String PORT = System.getProperty("it.redis.port", "6379");

    @Test
    public void jedisCommandsAreReportedPerHostAndCommand() throws Exception {
        try (AgentRun run = new AgentRun("jedis", 2)) {
            run.libs("redis").start(JedisApp.class, PORT, "5", "it-jedis:", "120");
            List<JsonObject> detail = run.awaitRows("redis", "detail", 90);
            assertCounts(detail, "127.0.0.1", "set", "get", "incr", "mget", "del", "lpush");
            assertCounts(run.rows("redis", "action"), null, "set", "get", "incr", "mget", "del", "lpush");
            // 28 is 5 + 6 + 5 + 5 + 6 + 1, the sum of the counts in assertCounts.
            assertEquals(28, find(run.rows("redis", "host"), "host", "127.0.0.1").get("invokeCount").getAsInt());
            assertEquals(1, find(run.rows("redis", "total"), "invokeCount", 28).get("errorCount").getAsInt());
            JsonObject e = find(run.rows("redis", "exception"), "exceptionType",
                    "redis.clients.jedis.exceptions.JedisDataException", "causeType", "NONE", "count", 1);
            // The failing GET gives a Redis WRONGTYPE reply, recorded as a JedisDataException with
            // no cause.
            assertTrue(e.get("message").getAsString().startsWith("WRONGTYPE"));
            find(run.rows("redis", "info"), "jedisVersion", "2.9.0");
        }
    }

    @Test
    public void lettuceCommandsAndConnectionsAreReported() throws Exception {
        try (AgentRun run = new AgentRun("lettuce", 2)) {
            run.props.setProperty("redisDistinguishPort", "true");
            run.libs("redis").start(LettuceApp.class, PORT, "5", "it-lettuce:", "120");
            List<JsonObject> detail = run.awaitRows("lettuceRedis", "detail", 90);
            // The host key is taken from the first detail row, so that rows can be matched
            // whatever form of the address was recorded.
            String host = detail.get(0).get("host").getAsString();
            assertTrue(host, host.endsWith(":" + PORT));
            // Lettuce reports command names in upper case.
            assertCounts(detail, host, "SET", "GET", "INCR", "MGET", "DEL", "LPUSH");
            find(run.rows("lettuceRedis", "exception"), "exceptionType",
                    "io.lettuce.core.RedisCommandExecutionException", "count", 1);
            List<JsonObject> connections = run.rows("lettuceRedis", "connectStats");
            find(connections, "host", host, "connStatus", ConnStatus.ACTIVE.getMsg());
            // The connection must have been reported both active and inactive for that host.
            find(connections, "host", host, "connStatus", ConnStatus.INACTIVE.getMsg());
            find(run.rows("lettuceRedis", "info"), "lettuceVersion", "5.3.7.RELEASE");
        }
    }

    /**
     * Five rounds of SET, GET, INCR, MGET, DEL, then LPUSH, a failing GET and a DEL.
     */
    private static void assertCounts(List<JsonObject> rows, String host, String set, String get, String incr,
            String mget, String del, String lpush) {
        String[] actions = {set, get, incr, mget, del, lpush};
        // get has 6 calls, 5 plus the failing GET, and del has 6, 5 plus the last DEL; only get
        // has an error.
        int[] counts = {5, 6, 5, 5, 6, 1};
        for (int i = 0; i < actions.length; i++) {
            // A null host matches on action alone, which fits the action rows, since they have no
            // host.
            JsonObject row = host == null ? find(rows, "action", actions[i]) : find(rows, "action", actions[i], "host", host);
            assertEquals(actions[i], counts[i], row.get("invokeCount").getAsInt());
            assertEquals(actions[i], i == 1 ? 1 : 0, row.get("errorCount").getAsInt());
        }
        // Exactly one row per action, so the detail rows cannot hold another host or command.
        assertEquals(actions.length, rows.size());
    }
}
