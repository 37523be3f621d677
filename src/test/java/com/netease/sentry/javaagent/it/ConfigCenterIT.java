/*
 * Runs two test programs under the agent and checks what they report. The first starts a config
 * server on a free port holding one value, points the agent at it and runs ConfigApp. It reads the
 * program's printed lines while pushing two value changes, then checks the registration and
 * subscription the server recorded. The second runs OpConfigApp against the agent's master alone
 * and checks the opconfigclient rows the master received. The private helpers poll the server, add
 * up row fields and pick fields out of a row, and awaitOutput polls a program's output.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.ConfigApp;
import com.netease.sentry.javaagent.it.apps.OpConfigApp;
import com.netease.sentry.stubs.config.ConfigServer;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The config-centre client against the stand-in config server (whose address the stand-in master
 * hands out), and the opconfig client's Monitor (stand-in) reporting through the agent.
 */
public class ConfigCenterIT {

    @Test
    public void applicationReadsAndListensToConfigValues() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back for the agent's
        // address list; the server starts out holding it/present=v1.
        ConfigServer server = new ConfigServer(0, Collections.singletonMap("it/present", "v1"), null, 5, 2);
        server.start();
        try (AgentRun run = new AgentRun("config", 2, Collections.singletonList("127.0.0.1:" + server.getPort()))) {
            run.props.setProperty("config", "true");
            run.start(ConfigApp.class);
            // Waiting for listener B's first value first means both listeners are in place before
            // any value changes.
            awaitOutput(run, "B v1");
            // the server asks for the subscriptions every 2 s; wait until one carries the heard value
            for (int i = 0; i < 300 && !subscriptionsCarryAValue(server); i++) {
                Thread.sleep(100);
            }
            // The change is pushed only once a subscription reports a value; the loop above waits
            // at most 300 × 100 ms = 30 s.
            server.put("it", "present", "v2");
            // v3 is pushed only after A has been removed, which is why A must never print v3 while
            // B still does.
            awaitOutput(run, "removed A");
            server.put("it", "present", "v3");
            assertEquals(0, run.waitFor(60));
            String out = run.output();
            // These lines must come out together and in this order.
            assertTrue(out, out.contains("present=v1\nabsent=dflt\nasync=v1\n"));
            assertTrue(out, out.contains("A v1") && out.contains("A v2") && out.contains("B v2") && out.contains("B v3"));
            assertFalse(out, out.contains("A v3"));

            JsonObject registration = server.getRegistrations().get(0);
            assertEquals("IT-SN-0001", registration.get("sn").getAsString());
            assertEquals("it-1", registration.get("instance").getAsString());
            assertTrue(registration.get("clusterId").getAsInt() > 0);
            Map<String, JsonArray> subscriptions = server.getSubscriptions();
            // Exactly one subscriber key, whose first item is checked below.
            assertEquals(1, subscriptions.size());
            JsonObject item = subscriptions.values().iterator().next().get(0).getAsJsonObject();
            assertEquals("it", item.get("namespace").getAsString());
            assertEquals("present", item.get("key").getAsString());
            // The reported value can be any of the three because it is whatever the client held at
            // the server's last poll.
            assertTrue(item.get("value").getAsString().matches("v[123]"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void opconfigMonitorCallsReachTheMaster() throws Exception {
        try (AgentRun run = new AgentRun("opconfig", 2)) {
            run.props.setProperty("config", "true");
            run.start(OpConfigApp.class, "45");
            // The counts are summed over all rows because one run can deliver them in several
            // reports.
            List<JsonObject> invokest = run.awaitRows("opconfigclient", "invokest", 90);
            assertEquals(0, run.waitFor(60));
            assertEquals(4, sum(invokest, "invokeMasterCount"));
            assertEquals(1, sum(invokest, "invokeMasterErrorCount"));
            assertEquals(2, sum(invokest, "invokeConfigCount"));
            assertEquals(1, sum(invokest, "invokeConfigErrorCount"));

            JsonObject info = run.rows("opconfigclient", "info").get(0);
            // sorted rebuilds the row from just these fields in this order, so the string compare
            // does not depend on the row's field order or on extra fields.
            assertEquals("{\"clientVersion\":\"1.0.0\",\"sn\":\"SN-7\",\"appname\":\"shop\",\"clustername\":\"shop-cluster\","
                    + "\"env\":\"test\",\"startException\":\"no config for db.url\",\"springlocal\":\"true\",\"dynamicconfig\":\"false\"}",
                    sorted(info, "clientVersion", "sn", "appname", "clustername", "env", "startException", "springlocal", "dynamicconfig"));
            JsonObject master = AgentRun.find(run.rows("opconfigclient", "masterInfos"), "address", "10.1.1.1:8080");
            assertEquals(2, master.get("errorcount").getAsInt());
            assertEquals("connect timed out", master.get("errorMessage").getAsString());
            assertEquals("7", master.get("sn").getAsString());
            JsonObject config = AgentRun.find(run.rows("opconfigclient", "configInfos"), "hostname", "config-a");
            assertEquals(1, config.get("errorcount").getAsInt());
            assertEquals(1, run.rows("opconfigclient", "configInfos").size());
            assertEquals("10.1.1.1:8080", run.rows("opconfigclient", "masterAddress").get(0).get("addressinfo").getAsString());
            assertEquals("10.1.1.2:9090", run.rows("opconfigclient", "configAddress").get(0).get("addressinfo").getAsString());

            JsonObject fields = run.rows("opconfigclient", "updateFieldError").get(0);
            assertEquals(6, fields.get("fieldUpdateErrorcount").getAsInt());
            assertEquals("[field 0][field 1][field 2][field 3][field 4]", fields.get("fieldUpdateError").getAsString());
            assertEquals("{key:pool.size,applocal-keyType:int,configweb-keyType:string}", fields.get("configTypeMatchError").getAsString());
            assertEquals("<listener threw>", fields.get("notifyError").getAsString());
            assertEquals(2, fields.get("valueChangeCount").getAsInt());
            assertTrue(fields.get("keys").getAsString(), fields.get("keys").getAsString().contains("[key:pool.size,count:2]"));
        }
    }

    /**
     * True as soon as any subscription's first item carries a non-null value; empty arrays and
     * JSON null values count as no value yet.
     */
    private static boolean subscriptionsCarryAValue(ConfigServer server) {
        for (JsonArray items : server.getSubscriptions().values()) {
            JsonElement value = items.size() > 0 ? items.get(0).getAsJsonObject().get("value") : null;
            if (value != null && !value.isJsonNull()) {
                return true;
            }
        }
        return false;
    }

    private static long sum(List<JsonObject> rows, String field) {
        long n = 0;
        for (JsonObject row : rows) {
            n += row.get(field).getAsLong();
        }
        return n;
    }

    /**
     * Copies the named fields in argument order into a new object, so toString yields a fixed,
     * comparable field order.
     */
    private static String sorted(JsonObject row, String... fields) {
        JsonObject o = new JsonObject();
        for (String f : fields) {
            o.add(f, row.get(f));
        }
        return o.toString();
    }

    /**
     * Polls up to 600 × 100 ms = 60 s; on failure the message carries both the program output and
     * the agent log to show where it stopped.
     */
    static void awaitOutput(AgentRun run, String text) throws InterruptedException {
        for (int i = 0; i < 600 && !run.output().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue("no '" + text + "' in:\n" + run.output() + "\nagent log:\n" + run.agentLog(), run.output().contains(text));
    }
}
