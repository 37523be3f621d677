package com.netease.sentry.javaagent.it.apps;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.util.Arrays;

/**
 * Args: ZooKeeper port, seconds to stay after. Creates table it_t (family f), waits until the
 * agent enabled hbase, then puts row r0 (cells a=v00, b=v01), puts rows r1 and r2 in one call
 * (cell a=v1 / v2), gets r0, gets r1 and r2 in one call, scans the table, and gets r0 of family
 * x, which the table lacks (fails); prints "read N cells B bytes" and the failure.
 */
public class HbaseApp {
    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", "127.0.0.1");
        conf.set("hbase.zookeeper.property.clientPort", args[0]);
        // Two retries with a 100 ms pause keep failing calls from retrying at length.
        conf.set("hbase.client.retries.number", "2");
        conf.set("hbase.client.pause", "100");
        byte[] f = Bytes.toBytes("f");
        TableName name = TableName.valueOf("it_t");
        // The table, the admin and the connection are closed in reverse order when the block ends,
        // before the final sleep.
        try (Connection connection = ConnectionFactory.createConnection(conf); Admin admin = connection.getAdmin();
             Table table = connection.getTable(name)) {
            admin.createTable(new HTableDescriptor(name).addFamily(new HColumnDescriptor(f)));
            Class<?> collector = Class.forName("com.netease.sentry.javaagent.collector.plugin.hbase.HbaseCollector");
            // Polls isEnabled every 200 ms for at most 90 s. If the flag never turns true, the
            // loop ends and the writes run anyway.
            long end = System.currentTimeMillis() + 90000;
            while (!(Boolean) collector.getMethod("isEnabled").invoke(null) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            table.put(new Put(Bytes.toBytes("r0")).addColumn(f, Bytes.toBytes("a"), Bytes.toBytes("v00"))
                    .addColumn(f, Bytes.toBytes("b"), Bytes.toBytes("v01")));
            table.put(Arrays.asList(new Put(Bytes.toBytes("r1")).addColumn(f, Bytes.toBytes("a"), Bytes.toBytes("v1")),
                    new Put(Bytes.toBytes("r2")).addColumn(f, Bytes.toBytes("a"), Bytes.toBytes("v2"))));
            int cells = 0;
            long bytes = 0;
            // The six slots hold one get (slot 0), the two-row multi-get (slots 1 and 2) and three
            // scanned rows (slots 3 to 5).
            Result[] read = new Result[6];
            read[0] = table.get(new Get(Bytes.toBytes("r0")));
            Result[] two = table.get(Arrays.asList(new Get(Bytes.toBytes("r1")), new Get(Bytes.toBytes("r2"))));
            System.arraycopy(two, 0, read, 1, 2);
            try (ResultScanner scanner = table.getScanner(new Scan())) {
                // The scan walks rows in key order, r0, r1 and r2, so exactly three next calls
                // cover the table.
                for (int i = 3; i < 6; i++) {
                    read[i] = scanner.next();
                }
            }
            // Worked example: r0 has 2 cells of 3 bytes, and r1 and r2 each have 1 cell of 2
            // bytes. Each row is read twice, so the output is "read 8 cells 20 bytes".
            for (Result r : read) {
                cells += r.rawCells().length;
                for (org.apache.hadoop.hbase.Cell c : r.rawCells()) {
                    bytes += c.getValueLength();
                }
            }
            System.out.println("read " + cells + " cells " + bytes + " bytes");
            try {
                // Family x was never added to it_t, so this get fails.
                table.get(new Get(Bytes.toBytes("r0")).addFamily(Bytes.toBytes("x")));
            } catch (IOException e) {
                System.out.println("failed: " + e.getClass().getName());
            }
        }
        Thread.sleep(Long.parseLong(args[1]) * 1000);
    }
}
