/*
 * Drives the row limit of the key-value aggregators through small subclasses: keys past the limit
 * fold into one default row, a limit above 500 is kept, the default row comes back after removal,
 * a value type can be named explicitly, and threads racing on a new key share one value.
 */
package com.netease.sentry.javaagent.collector.api;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

public class RowLimitTest {

    /**
     * Two-part key (a, b) whose value counts records; each row carries a, b and the count.
     */
    static class CountAggregator extends MultiPrimaryKeyAggregator<AtomicInteger> {
        @Override
        protected int primaryKeyLength() {
            return 2;
        }

        @Override
        protected Map<String, Object> constructItemRow(PrimaryKey key, AtomicInteger value) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("a", key.get(0));
            row.put("b", key.get(1));
            row.put("count", value.get());
            return row;
        }

        @Override
        public String getModelName() {
            return "count";
        }

        void record(String a, String b) {
            getValue(a, b).incrementAndGet();
        }
    }

    /**
     * harvest() runs again on every call, so the assertions that use it expect a harvest to leave
     * the recorded rows in place.
     */
    static int countRows(CountAggregator agg, String a) {
        int n = 0;
        for (Map<String, Object> row : agg.harvest()) {
            n += a.equals(row.get("a")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void keysPastTheLimitShareTheDefaultRow() {
        CountAggregator agg = new CountAggregator();
        // With a limit of 3, k0, k1 and k2 get their own rows and the seven keys k3 to k9 fold
        // into the default row; the second k0 record goes to k0's row, so there are 4 rows in all.
        agg.setMaxRowCount(3);
        for (int i = 0; i < 10; i++) {
            agg.record("k" + i, "x");
        }
        agg.record("k0", "x");
        List<Map<String, Object>> rows = agg.harvest();
        assertEquals(4, rows.size());
        // One row each for the default key, k0 and k1 adds up to 3.
        assertEquals(3, countRows(agg, AbstractPrimaryKeyValueAggregator.DEFAULT_KEY) + countRows(agg, "k0") + countRows(agg, "k1"));
        for (Map<String, Object> row : rows) {
            if (AbstractPrimaryKeyValueAggregator.DEFAULT_KEY.equals(row.get("a"))) {
                assertEquals(AbstractPrimaryKeyValueAggregator.DEFAULT_KEY, row.get("b"));
                assertEquals(7, row.get("count"));
            }
        }
    }

    @Test
    public void aLimitAboveFiveHundredIsHonoured() {
        CountAggregator agg = new CountAggregator();
        // 800 distinct keys under a limit of 800 all get their own rows, with no default row.
        agg.setMaxRowCount(800);
        for (int i = 0; i < 800; i++) {
            agg.record("k" + i, "x");
        }
        assertEquals(800, agg.harvest().size());
        assertEquals(0, countRows(agg, AbstractPrimaryKeyValueAggregator.DEFAULT_KEY));
    }

    /**
     * Past the limit, a key goes to the default row again after that row was removed as idle, and
     * the removal frees no keyed slot.
     */
    @Test
    public void aRemovedDefaultRowComesBackForTheNextKeyPastTheLimit() {
        CountAggregator agg = new CountAggregator();
        // With a limit of 1, k0 takes the only slot and k1 goes to the default row; after that row
        // is removed, k2 recreates it instead of taking a slot, leaving the k0 and default rows.
        agg.setMaxRowCount(1);
        agg.record("k0", "x");
        agg.record("k1", "x");
        agg.removeValue(agg.defaultKey());
        agg.record("k2", "x");
        assertEquals(2, agg.harvest().size());
        assertEquals(1, countRows(agg, AbstractPrimaryKeyValueAggregator.DEFAULT_KEY));
    }

    /**
     * Leaves its value type open in the generics and names it through getValueType instead.
     */
    static class OpenCountAggregator<C extends AtomicInteger> extends SinglePrimaryKeyAggregator<C> {
        @Override
        @SuppressWarnings("unchecked")
        protected Class<C> getValueType() {
            // The cast goes through Class<?> because Class<AtomicInteger> cannot be cast to
            // Class<C> directly.
            return (Class<C>) (Class<?>) AtomicInteger.class;
        }

        @Override
        protected Map<String, Object> constructItemRow(String key, C value) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put(key, value.get());
            return row;
        }

        @Override
        public String getModelName() {
            return "count";
        }
    }

    @Test
    public void anOverriddenValueTypeServesWhenTheGenericsLeaveItOpen() {
        // The type argument is erased at runtime, so the value for "k" can only be created through
        // getValueType.
        OpenCountAggregator<AtomicInteger> agg = new OpenCountAggregator<AtomicInteger>();
        agg.getValue("k").incrementAndGet();
        assertEquals(1, agg.harvest().get(0).get("k"));
    }

    /**
     * A count whose creation takes a moment, so that threads missing the same new key overlap.
     */
    public static class SlowCount extends AtomicInteger {
        /**
         * The 1 ms sleep widens the gap between a miss on a new key and its insertion, so racing
         * threads overlap.
         */
        public SlowCount() throws InterruptedException {
            Thread.sleep(1);
        }
    }

    static class SlowCountAggregator extends SinglePrimaryKeyAggregator<SlowCount> {
        @Override
        protected Map<String, Object> constructItemRow(String key, SlowCount value) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("key", key);
            row.put("count", value.get());
            return row;
        }

        @Override
        public String getModelName() {
            return "count";
        }
    }

    /**
     * Eight threads take each of 200 new keys at once: every count lands in the key's one row, and
     * the threads that lose the race give their slots back, so 200 keys stay within a limit of 300
     * that a slot kept by each of them would pass.
     */
    @Test
    public void threadsTakingOneNewKeyAtOnceRecordIntoOneValue() throws Exception {
        final SlowCountAggregator agg = new SlowCountAggregator();
        agg.setMaxRowCount(300);
        // Each key is one barrier round, so all eight threads ask for the same new key together.
        final CyclicBarrier barrier = new CyclicBarrier(8);
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    try {
                        for (int i = 0; i < 200; i++) {
                            barrier.await();
                            agg.getValue("k" + i).incrementAndGet();
                        }
                    } catch (Exception e) {
                        // A thread that fails here stops recording, and its missing counts make
                        // the assertions below fail.
                        throw new IllegalStateException(e);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        List<Map<String, Object>> rows = agg.harvest();
        // 200 keys, each incremented once by each of the 8 threads, give 200 rows of count 8.
        assertEquals(200, rows.size());
        for (Map<String, Object> row : rows) {
            assertEquals(row.toString(), 8, row.get("count"));
        }
    }
}
