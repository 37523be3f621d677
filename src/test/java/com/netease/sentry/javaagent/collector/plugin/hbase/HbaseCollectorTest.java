/*
 * Tests the HBase plugin by weaving the nested Table class and driving the woven copy through the
 * Calls interface. weave() reads Table's class bytes, runs them through HtableTransformer and then
 * ClientScannerTransformer, and defines the result in a child class loader. It then switches the
 * collector on for every test in the class. The table tests set an answer, make a call, and
 * harvest the "hbaseTable" aggregator to check per-table counters. The server test drives
 * ServerStats for each host directly and harvests "hbaseServer". A second harvest is checked to
 * show that the counts were cleared by the first.
 */
package com.netease.sentry.javaagent.collector.plugin.hbase;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.api.ModelAggregator;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The code HtableTransformer and ClientScannerTransformer weave, run on a class with the wrapped
 * methods (Table below), and the per-server rules of HbaseCollector.
 */
public class HbaseCollectorTest {

    /**
     * The woven class has the same name as Table but belongs to the child loader, so tests reach
     * it only through Calls, which both loaders share.
     */
    private static Class<?> woven;

    @BeforeClass
    public static void weave() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The class file is found by its binary name, relative to this package.
        try (InputStream in = Table.class.getResourceAsStream("HbaseCollectorTest$Table.class")) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the copy.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        byte[] b = bytes.toByteArray();
        // Each transformer gets the previous one's output, with the class name in the slash form a
        // class file uses and null for the class being redefined.
        for (NamedTransformer t : new NamedTransformer[]{new HtableTransformer(), new ClientScannerTransformer()}) {
            b = t.transform(Table.class.getClassLoader(), Table.class.getName().replace('.', '/'), null, Table.class.getProtectionDomain(), b);
        }
        final byte[] transformed = b;
        // Passing null as the name to defineClass lets the bytes supply it. loadClass then returns
        // this already-defined class, because ClassLoader.loadClass checks the loader's own loaded
        // classes before delegating to the parent.
        woven = new ClassLoader(HbaseCollectorTest.class.getClassLoader()) {
            {
                defineClass(null, transformed, 0, transformed.length);
            }
        }.loadClass(Table.class.getName());
        HbaseCollector.hbaseCollector.setEnable(true);
    }

    @Test
    public void callsAreCountedPerTableWithRowKeyAndValueBytes() throws Exception {
        // Writes count the row-key bytes of the Puts, here r0 + r1 + row2 = 2 + 2 + 4 = 8. Reads
        // count value bytes: 8 + 3 + 4 + 5 = 20.
        Calls t1 = table("it_t1");
        t1.put(put("r0", "v00", "v01"));
        t1.put(Arrays.asList(put("r1", "v"), put("row2", "v")));
        t1.answer(result("abc", "defgh"));
        t1.get(new Get(Bytes.toBytes("r0")));
        // one Result per Get: 1 + 2 and 4 value bytes
        t1.answer(new Result[]{result("x", "yz"), result("wxyz")});
        t1.get(Arrays.asList(new Get(Bytes.toBytes("r1")), new Get(Bytes.toBytes("row2"))));
        // The scanner's next() counts as a read even when its answer is null, so readCount reaches
        // 4 while the Result count stays at 1 + 2 + 1 = 4.
        t1.answer(result("12345"));
        t1.next();
        t1.answer(null);
        t1.next();
        Calls t2 = table("it_t2");
        t2.answer(result("123456"));
        t2.get(new Get(Bytes.toBytes("r0")));

        List<Map<String, Object>> rows = aggregator("hbaseTable").harvest();
        Map<String, Object> row = row(rows, "it_t1");
        // writeCount counts calls (2), writeColumn counts Puts (1 + 2 = 3) and writeCell counts
        // cells (2 + 1 + 1 = 4).
        assertEquals(2, row.get("writeCount"));
        assertEquals(8L, row.get("writeByes"));
        assertEquals(4, row.get("writeCell"));
        assertEquals(3L, row.get("writeColumn"));
        assertEquals(4, row.get("readCount"));
        assertEquals(4L, row.get("readColumn"));
        assertEquals(6, row.get("readCell"));
        assertEquals(20L, row.get("readByes"));
        assertEquals(0, row.get("readErrorCount"));
        assertEquals(6L, row(rows, "it_t2").get("readByes"));

        // Totals are longs summed over the table rows: readCount 4 from it_t1 + 1 from it_t2 = 5,
        // and readCell 6 + 1 = 7.
        Map<String, Object> total = aggregator("hbaseTable").afterHarvest(rows).get("total").get(0);
        assertEquals(5L, total.get("readCount"));
        assertEquals(7L, total.get("readCell"));
        // it_t1 still has a row after the reset harvest, with its count back at 0, so row() does
        // not return null here.
        assertEquals(0, row(aggregator("hbaseTable").harvest(), "it_t1").get("readCount"));
    }

    @Test
    public void failuresAreCountedAndTheCallerGetsTheSameException() throws Exception {
        Calls t = table("it_t3");
        IOException e = new IOException("region moved");
        t.answer(e);
        try {
            t.get(new Get(Bytes.toBytes("r0")));
            fail();
        } catch (IOException thrown) {
            assertSame(e, thrown);
        }
        try {
            t.put(put("r0", "v"));
            fail();
        } catch (IOException thrown) {
            assertSame(e, thrown);
        }
        // no stats for a blank table name: the scanner's own exception still comes through
        Calls blank = table(" ");
        blank.answer(e);
        try {
            blank.next();
            fail();
        } catch (IOException thrown) {
            assertSame(e, thrown);
        }

        List<Map<String, Object>> rows = aggregator("hbaseTable").harvest();
        Map<String, Object> row = row(rows, "it_t3");
        assertEquals(1, row.get("readCount"));
        assertEquals(1, row.get("readErrorCount"));
        // The error message row keeps the exception text, so "region moved" is searched for in it.
        assertTrue(((String) row.get("readErrorMessage")).contains("region moved"));
        assertEquals(1, row.get("writeCount"));
        assertEquals(1, row.get("writeErrorCount"));
        assertNull(row(rows, " "));
    }

    @Test
    public void serverCallsAreCountedPerHostWithTheFirstError() {
        // An empty host name gets no ServerStats. A repeated host name gets back the same
        // instance, so all calls to a host add up in one place.
        assertNull(HbaseCollector.onServerStart(""));
        ServerStats rs1 = HbaseCollector.onServerStart("it-rs1");
        assertSame(rs1, HbaseCollector.onServerStart("it-rs1"));
        // The times in nanoseconds are 2 ms, 25 ms and 1500 ms. Their sum is 1527 ms, the max is
        // 1500 ms, and each falls into its own bucket: ms0_10, ms10_100 and s1_10.
        for (long nanos : new long[]{2000000L, 25000000L, 1500000000L}) {
            rs1.invokeCountIncrement();
            rs1.invokeTimeUsed(nanos);
        }
        // A null exception is not counted, so three onException calls give an error count of 2.
        // The message of the first real exception is the one kept.
        rs1.onException(null);
        rs1.onException(new IOException("first"));
        rs1.onException(new IOException("second"));
        ServerStats rs2 = HbaseCollector.onServerStart("it-rs2");
        rs2.invokeCountIncrement();
        rs2.invokeTimeUsed(1000000L);

        List<Map<String, Object>> rows = aggregator("hbaseServer").harvest();
        Map<String, Object> row = hostRow(rows, "it-rs1");
        assertEquals(3, row.get("invokeCount"));
        assertEquals(1527L, row.get("invokeCountTime"));
        assertEquals(1500L, row.get("invokeMaxTime"));
        assertEquals(2, row.get("invokeErrorCount"));
        assertTrue(((String) row.get("errorMessage")).contains("first"));
        assertEquals(1, row.get("ms0_10"));
        assertEquals(1, row.get("ms10_100"));
        assertEquals(1, row.get("s1_10"));
        assertEquals(1, hostRow(rows, "it-rs2").get("invokeCount"));
        // hostRow gives an empty map for a missing host, so this passes whether the reset row is
        // dropped or just lacks invokeCount.
        assertNull(hostRow(aggregator("hbaseServer").harvest(), "it-rs1").get("invokeCount"));
    }

    private static Calls table(String name) throws Exception {
        // The woven class is built through its public String constructor found by reflection, then
        // cast to the shared interface.
        return (Calls) woven.getConstructor(String.class).newInstance(name);
    }

    /**
     * Adds one column per value, in family f with qualifiers q0, q1 and so on. A Put with no
     * values has no cells.
     */
    private static Put put(String row, String... values) {
        Put p = new Put(Bytes.toBytes(row));
        for (int i = 0; i < values.length; i++) {
            p.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q" + i), Bytes.toBytes(values[i]));
        }
        return p;
    }

    /**
     * Every cell uses row "r" and family "f", so only the value lengths vary between Results.
     */
    private static Result result(String... values) {
        Cell[] cells = new Cell[values.length];
        for (int i = 0; i < values.length; i++) {
            cells[i] = new KeyValue(Bytes.toBytes("r"), Bytes.toBytes("f"), Bytes.toBytes("q" + i), Bytes.toBytes(values[i]));
        }
        return Result.create(cells);
    }

    /**
     * Throws AssertionError naming the model when the collector has no aggregator by that name.
     */
    private static ModelAggregator aggregator(String model) {
        for (ModelAggregator a : HbaseCollector.hbaseCollector.getModelAggregatorList()) {
            if (a.getModelName().equals(model)) {
                return a;
            }
        }
        throw new AssertionError(model);
    }

    /**
     * Gives null when no row has that tableName, which the blank-name check relies on.
     */
    private static Map<String, Object> row(List<Map<String, Object>> rows, String table) {
        for (Map<String, Object> r : rows) {
            if (table.equals(r.get("tableName"))) {
                return r;
            }
        }
        return null;
    }

    private static Map<String, Object> hostRow(List<Map<String, Object>> rows, String host) {
        for (Map<String, Object> r : rows) {
            if (host.equals(r.get("hostname"))) {
                return r;
            }
        }
        return new HashMap<String, Object>();
    }

    /**
     * Declared outside the woven class so the test loader and the child loader see the same type.
     */
    public interface Calls {
        void answer(Object answer);

        void put(Put put) throws IOException;

        void put(List<Put> puts) throws IOException;

        Result get(Get get) throws IOException;

        Result[] get(List<Get> gets) throws IOException;

        Result next() throws IOException;
    }

    /**
     * What the transformers wrap, from HTable and ClientScanner: each call gives back (or throws)
     * the answer set last.
     */
    public static class Table implements Calls {
        /**
         * Held in a Name whose getNameAsString gives back the string unchanged; the rows in these
         * tests are keyed by that string.
         */
        private final Name tableName;
        private Object answer;

        public Table(String name) {
            tableName = new Name(name);
        }

        public void answer(Object answer) {
            this.answer = answer;
        }

        /**
         * An IOException answer is thrown, and any other answer, null included, is returned as is.
         */
        private Object answer() throws IOException {
            if (answer instanceof IOException) {
                throw (IOException) answer;
            }
            return answer;
        }

        /**
         * The put methods only use the answer to throw it, so a Result answer makes no difference
         * to a write.
         */
        public void put(Put put) throws IOException {
            answer();
        }

        public void put(List<Put> puts) throws IOException {
            answer();
        }

        public Result get(Get get) throws IOException {
            return (Result) answer();
        }

        public Result[] get(List<Get> gets) throws IOException {
            return (Result[]) answer();
        }

        public Result next() throws IOException {
            return (Result) answer();
        }
    }

    public static class Name {
        private final String name;

        public Name(String name) {
            this.name = name;
        }

        public String getNameAsString() {
            return name;
        }
    }
}
