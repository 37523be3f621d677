/*
 * Runs NosApp under the agent and checks the NOS bucket rows and their total. The test waits for
 * bucket rows, waits for a clean exit, checks the program output, then sums each field per bucket
 * with sum, because a bucket may have several rows.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.NosApp;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * NosApp's uploads and reads through the NOS client stand-in: the nos.bucket rows per bucket and
 * their total roll-up.
 */
public class NosIT {

    @Test
    public void uploadsAndReadsAreReportedPerBucket() throws Exception {
        try (AgentRun run = new AgentRun("nos", 2)) {
            run.start(NosApp.class, "8");
            // Bucket rows must appear before the exit check, so that the reports are in before the
            // assertions.
            run.awaitRows("nos", "bucket", 120);
            assertEquals(0, run.waitFor(60));
            assertTrue(run.output(), run.output().contains("missing: NoSuchKey: it-a/missing") && run.output().contains("read 2000"));

            List<JsonObject> buckets = run.rows("nos", "bucket");
            assertEquals(2, sum(buckets, "it-a", "writeCount"));
            assertEquals(3000, sum(buckets, "it-a", "writeBytes"));
            assertEquals(2, sum(buckets, "it-a", "readCount"));
            assertEquals(2000, sum(buckets, "it-a", "readBytes"));
            // One read error, matching the NoSuchKey output for it-a/missing.
            assertEquals(1, sum(buckets, "it-a", "readErrorCount"));
            assertEquals(3, sum(buckets, "it-b", "writeCount"));
            assertEquals(1300, sum(buckets, "it-b", "writeBytes"));
            // Both counts must be zero: it-b is written to but never read, and no write fails.
            assertEquals(0, sum(buckets, "it-b", "readCount") + sum(buckets, "it-b", "writeErrorCount"));
            // 5 writes is 2 on it-a plus 3 on it-b; the 2000 read bytes come only from it-a.
            assertEquals(5, sum(run.rows("nos", "total"), null, "writeCount"));
            assertEquals(2000, sum(run.rows("nos", "total"), null, "readBytes"));
        }
    }

    /**
     * The field summed over the rows of the bucket (over all rows for null).
     */
    static long sum(List<JsonObject> rows, String bucket, String field) {
        long sum = 0;
        for (JsonObject row : rows) {
            // With a null bucket the short-circuit skips the bucket field, so total rows are
            // summed even if they have no bucket.
            if (bucket == null || bucket.equals(row.get("bucket").getAsString())) {
                sum += row.get(field).getAsLong();
            }
        }
        return sum;
    }
}
