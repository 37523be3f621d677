/*
 * Runs two memcached client programs under the agent and checks the memcached collector rows that
 * the master receives. Each test starts a program with the memcached libraries and waits for
 * detail rows. assertSingleCalls then checks the single-key actions, and the test checks the
 * batch, total, exception and info rows itself. Both programs make the same five rounds, so the
 * single-call counts are shared and only the action names and batch calls differ.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.WhalinMemcachedApp;
import com.netease.sentry.javaagent.it.apps.XMemcachedApp;
import org.junit.Test;

import java.util.List;

import static com.netease.sentry.javaagent.it.AgentRun.find;
import static org.junit.Assert.assertEquals;

/**
 * xmemcached and the whalin/schooner client against memcached on 127.0.0.1:11211. Each program
 * makes its calls before the collector is announced (30 s after start); they are reported then.
 */
public class MemcachedIT {

    /**
     * The port comes from the it.memcached.port system property, falling back to 11211, and is the
     * first program argument in both tests.
     */
    private static final String PORT = System.getProperty("it.memcached.port", "11211");

    @Test
    public void xmemcachedCallsAreReportedPerHostAndAction() throws Exception {
        try (AgentRun run = new AgentRun("xmemcached", 2)) {
            // The "5" matches the five rounds that the counts in assertSingleCalls assume.
            run.libs("memcached").start(XMemcachedApp.class, PORT, "5", "it-xmc:", "120");
            List<JsonObject> detail = run.awaitRows("memcached", "detail", 90);
            // the get refused by the client reached no host: it is only in total and exception
            assertSingleCalls(detail, run.rows("memcached", "host"), run.rows("memcached", "action"), "SET", "GET", "DELETE");
            // Multi-gets are counted here under batchAction, not among the single actions checked
            // above.
            assertEquals(6, find(run.rows("memcached", "batchAction"), "action", "GET_MANY").get("invokeCount").getAsInt());
            // 27 is 20 single calls, plus 6 GET_MANY, plus the refused get, which is the only
            // error.
            assertEquals(1, find(run.rows("memcached", "total"), "invokeCount", 27).get("errorCount").getAsInt());
            find(run.rows("memcached", "exception"), "exceptionType", "java.lang.IllegalArgumentException",
                    "causeType", "NONE", "count", 1);
            find(run.rows("memcached", "info"), "xmemcachedVersion", "2.4.8");
        }
    }

    @Test
    public void javaClientCallsAreReportedPerHostAndAction() throws Exception {
        try (AgentRun run = new AgentRun("whalin", 2)) {
            run.libs("memcached").start(WhalinMemcachedApp.class, PORT, "5", "it-whalin:", "120");
            List<JsonObject> detail = run.awaitRows("memcached", "detail", 90);
            assertSingleCalls(detail, run.rows("memcached", "host"), run.rows("memcached", "action"), "set", "get", "delete");
            List<JsonObject> batch = run.rows("memcached", "batchAction");
            assertEquals(5, find(batch, "action", "get_many").get("invokeCount").getAsInt());
            assertEquals(1, find(batch, "action", "syncAll").get("invokeCount").getAsInt());
            assertEquals(2, batch.size());
            // 26 is 20 single calls, plus 5 get_many, plus 1 syncAll; this client records no error
            // at all.
            assertEquals(0, find(run.rows("memcached", "total"), "invokeCount", 26).get("errorCount").getAsInt());
            find(run.rows("memcached", "info"), "javaClientVersion", "3.0.2");
        }
    }

    /**
     * Five rounds of set, get, a multi-get, delete and a missed get on 127.0.0.1.
     */
    private static void assertSingleCalls(List<JsonObject> detail, List<JsonObject> hosts, List<JsonObject> actions,
            String set, String get, String delete) {
        // The names and counts are aligned by index; get expects 10 because each round has a hit
        // and a missed get.
        String[] names = {set, get, delete};
        int[] counts = {5, 10, 5};
        for (int i = 0; i < names.length; i++) {
            for (JsonObject row : new JsonObject[] {find(detail, "action", names[i], "host", "127.0.0.1"), find(actions, "action", names[i])}) {
                assertEquals(names[i], counts[i], row.get("invokeCount").getAsInt());
                assertEquals(names[i], 5, row.get("hits").getAsInt());
                assertEquals(names[i], 0, row.get("errorCount").getAsInt());
            }
        }
        // Exactly three detail rows, so no multi-get, other action or other host appears there.
        assertEquals(3, detail.size());
        // 20 is 5 + 10 + 5 calls, and 15 hits is 5 per action.
        JsonObject host = find(hosts, "host", "127.0.0.1", "invokeCount", 20);
        assertEquals(15, host.get("hits").getAsInt());
        assertEquals(0, host.get("errorCount").getAsInt());
    }
}
