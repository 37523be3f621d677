/*
 * Runs NkvApp against two data servers on ports 5101 and 5102, with nkvDistinguishPort on so each
 * host keeps its port. It waits for nkv detail rows, then sums each action over both servers and
 * compares the result with the expected totals and with the action rows. Host, batch, total,
 * exception and info rows are checked last.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.backend.nkv.client.impl.DefaultNkvClient;
import com.netease.sentry.javaagent.it.apps.NkvApp;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static com.netease.sentry.javaagent.it.AgentRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The NKV stand-in client with two data servers, hosts kept apart by port. The calls are made
 * before the collector is announced (30 s after start) and reported then.
 */
public class NkvIT {

    @Test
    public void nkvCallsAreReportedPerServerAndAction() throws Exception {
        try (AgentRun run = new AgentRun("nkv", 2)) {
            run.props.setProperty("nkvDistinguishPort", "true");
            run.start(NkvApp.class, "5", "120", "5101", "5102");
            List<JsonObject> detail = run.awaitRows("nkv", "detail", 90);
            List<String> servers = Arrays.asList("127.0.0.1:5101", "127.0.0.1:5102");
            // per action over both servers: invokeCount, hits; the refused get chose no server
            String[] actions = {"put", "get", "remove"};
            // Pairs of invokeCount and hits: get has 10 calls, but only half of them hit.
            int[][] expected = {{5, 5}, {10, 5}, {5, 5}};
            for (int i = 0; i < actions.length; i++) {
                int calls = 0;
                int hits = 0;
                // Each detail row must belong to one of the two servers and show no error. Rows of
                // the current action are summed, because keys spread over both servers.
                for (JsonObject row : detail) {
                    assertTrue(row.toString(), servers.contains(row.get("host").getAsString()));
                    assertEquals(0, row.get("errorCount").getAsInt());
                    if (actions[i].equals(row.get("action").getAsString())) {
                        calls += row.get("invokeCount").getAsInt();
                        hits += row.get("hits").getAsInt();
                    }
                }
                assertEquals(actions[i], expected[i][0], calls);
                assertEquals(actions[i], expected[i][1], hits);
                // The action row must equal the detail sum across servers.
                assertEquals(calls, find(run.rows("nkv", "action"), "action", actions[i]).get("invokeCount").getAsInt());
            }
            int hostCalls = 0;
            for (JsonObject row : run.rows("nkv", "host")) {
                hostCalls += row.get("invokeCount").getAsInt();
            }
            // 20 is 5 + 10 + 5 over all host rows.
            assertEquals(20, hostCalls);
            JsonObject batch = find(run.rows("nkv", "batchAction"), "action", "batchGet");
            assertEquals(6, batch.get("invokeCount").getAsInt());
            assertEquals(0, batch.get("hits").getAsInt());
            // 27 is 20 single calls, plus 6 batchGet calls, plus the refused get, which is the one
            // error.
            assertEquals(1, find(run.rows("nkv", "total"), "invokeCount", 27).get("errorCount").getAsInt());
            find(run.rows("nkv", "exception"), "exceptionType", "java.lang.IllegalArgumentException", "message", "empty key");
            // The expected version is the Implementation-Version in the client jar's manifest.
            find(run.rows("nkv", "info"), "nkvClientVersion", DefaultNkvClient.class.getPackage().getImplementationVersion());
        }
    }
}
