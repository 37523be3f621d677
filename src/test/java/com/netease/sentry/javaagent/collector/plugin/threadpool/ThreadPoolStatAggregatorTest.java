/*
 * Registers a ThreadPoolExecutor with ThreadPoolHolder, then checks lookup by the id's string form
 * and that registering again gives a larger id. It then runs beforeExecute and afterExecute pairs
 * on one aggregator. The harvest should give one row with task and error counts, the last error,
 * and the simple class names of the work queue and rejection handler. A second harvest with no
 * tasks gives no row.
 */
package com.netease.sentry.javaagent.collector.plugin.threadpool;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ThreadPoolStatAggregatorTest {

    @Test
    public void tasksAreCountedPerPoolAndAMissingStartIsSkipped() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        int id = ThreadPoolHolder.register(pool);
        assertSame(pool, ThreadPoolHolder.get(String.valueOf(id)));
        // Registering the same pool again gives a new, larger id instead of the first one.
        assertTrue(ThreadPoolHolder.register(pool) > id);
        // A key that is not a number gives null.
        assertNull(ThreadPoolHolder.get("not-a-pool"));

        ThreadPoolStatAggregator agg = new ThreadPoolStatAggregator();
        // An afterExecute with no prior beforeExecute on this thread is skipped: it adds to
        // neither totalTask nor errorTask.
        agg.afterExecute(new IllegalStateException("no beforeExecute on this thread"));
        agg.beforeExecute(id);
        agg.afterExecute(null);
        agg.beforeExecute(id);
        agg.afterExecute(new IllegalStateException("boom"));

        List<Map<String, Object>> rows = agg.harvest();
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals(2, row.get("totalTask"));
        assertEquals(1, row.get("errorTask"));
        assertTrue(((String) row.get("lastError")).contains("boom"));
        // The queue and rejection handler are reported by simple class name, so the default
        // handler appears as the nested name ThreadPoolExecutor$AbortPolicy.
        assertEquals("LinkedBlockingQueue", row.get("workQueue"));
        assertEquals("ThreadPoolExecutor$AbortPolicy", row.get("rejectPolicy"));
        assertTrue("an idle pool gives no row", agg.harvest().isEmpty());
        pool.shutdown();
    }
}
