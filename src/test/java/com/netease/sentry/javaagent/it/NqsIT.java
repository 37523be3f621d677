/*
 * Runs NqsApp under the agent and checks the nqsBase producer and consumer rows for queue it-q and
 * the client version. The test waits for consumer rows and a clean exit, checks the program
 * output, then adds up the counters with sum and takes the largest message size with max.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.NqsApp;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * NqsApp's messages through the NQS client stand-in: the nqsBase producer and consumer rows of the
 * queue, and the client version.
 */
public class NqsIT {

    @Test
    public void producedAndConsumedMessagesAreReportedPerQueue() throws Exception {
        try (AgentRun run = new AgentRun("nqs", 2)) {
            run.start(NqsApp.class, "8");
            // The consumer rows are awaited first, then the exit code, so the counts below are
            // complete.
            run.awaitRows("nqsBase", "consumer", 120);
            assertEquals(0, run.waitFor(60));
            assertTrue(run.output(), run.output().contains("null message refused") && run.output().contains("consumed 3 bytes 3210"));

            List<JsonObject> producer = run.rows("nqsBase", "producer");
            // 4 sends, one of which is the refused null message, so the 3210 bytes match what the
            // consumer reads.
            assertEquals(4, sum(producer, "invokeCount"));
            assertEquals(3210, sum(producer, "writeBytes"));
            assertEquals(1, sum(producer, "errorCount"));
            assertEquals(3000, max(producer, "maxLen"));
            assertTrue(AgentRun.find(producer, "errorCount", 1).get("lastError").getAsString().contains("NullPointerException"));

            List<JsonObject> consumer = run.rows("nqsBase", "consumer");
            assertEquals(3, sum(consumer, "invokeCount"));
            assertEquals(3210, sum(consumer, "readBytes"));
            assertEquals(1, sum(consumer, "errorCount"));
            // The largest message is 3000 bytes on both sides.
            assertEquals(3000, max(consumer, "maxLen"));
            // The consumer error is the listener refusing a 200-byte message.
            assertTrue(AgentRun.find(consumer, "errorCount", 1).get("lastError").getAsString().contains("listener refused 200 bytes"));

            AgentRun.find(run.rows("nqsBase", "info"), "clientVersion", "1.0.0");
        }
    }

    private static long sum(List<JsonObject> rows, String field) {
        long sum = 0;
        for (JsonObject row : rows) {
            // Every row must belong to queue it-q; a row for another queue fails the test instead
            // of being added.
            assertEquals("it-q", row.get("queueName").getAsString());
            sum += row.get(field).getAsLong();
        }
        return sum;
    }

    private static long max(List<JsonObject> rows, String field) {
        // Starting at 0 means an empty list gives 0, which fails the 3000 checks.
        long max = 0;
        for (JsonObject row : rows) {
            max = Math.max(max, row.get(field).getAsLong());
        }
        return max;
    }
}
