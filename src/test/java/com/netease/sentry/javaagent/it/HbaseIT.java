/*
 * Starts an HBase mini cluster in a separate JVM once for the class, then runs the client program
 * against its ZooKeeper port with the agent attached. The test checks the table, total, server and
 * info rows the master received. dir, server and zkPort are set in startCluster, shared with the
 * test, and server is stopped in stopCluster. The cluster start waits until the word "started"
 * appears in its output, failing if the process dies or 120 seconds pass.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.HbaseApp;
import com.netease.sentry.javaagent.it.apps.HbaseServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An HBase 1.4.14 mini cluster (ZooKeeper, master and region server, itlibs/hbase-server) in its
 * own JVM on loopback; the program (itlibs/hbase, hbase-client 1.4.14) writes, reads, scans and
 * fails once with the agent attached.
 */
public class HbaseIT {

    private static File dir;
    private static Process server;
    private static int zkPort;

    @BeforeClass
    public static void startCluster() throws Exception {
        // The temp directory sits under target and holds the ZooKeeper data, the HBase root, the
        // tmp directory, zoo.cfg and the server output.
        dir = Files.createTempDirectory(new File("target").toPath(), "hbase").toFile().getAbsoluteFile();
        // Asks the system for a free port, which ZooKeeper binds later through clientPort.
        zkPort = freePort();
        // ZooKeeper reads its config as a properties file, so Properties.store writes zoo.cfg
        // directly.
        Properties zk = new Properties();
        zk.setProperty("tickTime", "2000");
        zk.setProperty("dataDir", new File(dir, "zk").getPath());
        zk.setProperty("clientPort", String.valueOf(zkPort));
        zk.setProperty("clientPortAddress", "127.0.0.1");
        File zkConf = new File(dir, "zoo.cfg");
        try (OutputStream out = new FileOutputStream(zkConf)) {
            zk.store(out, null);
        }
        // Test classes come first so HbaseServer is found, followed by every jar in the
        // hbase-server library folder.
        StringBuilder cp = new StringBuilder(new File("target/test-classes").getAbsolutePath());
        for (File jar : new File("../itlibs/hbase-server/target/libs").getAbsoluteFile().listFiles()) {
            cp.append(File.pathSeparator).append(jar.getPath());
        }
        // Uses the same Java installation as the tests. HBase settings are passed as key=value
        // arguments, the root directory as a file URI, and info ports of -1 keep both web servers
        // off.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Xmx512m", "-cp", cp.toString(), HbaseServer.class.getName(), zkConf.getPath(),
                "hbase.rootdir=" + new File(dir, "root").toURI(), "hbase.tmp.dir=" + new File(dir, "tmp"),
                "hbase.zookeeper.quorum=127.0.0.1", "hbase.zookeeper.property.clientPort=" + zkPort,
                "hbase.master.ipc.address=127.0.0.1", "hbase.regionserver.ipc.address=127.0.0.1",
                "hbase.master.info.port=-1", "hbase.regionserver.info.port=-1"));
        File out = new File(dir, "server.out");
        // Standard error is merged into server.out, which the loop below reads.
        server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        long end = System.currentTimeMillis() + 120000;
        // Rereads the whole output file each time until "started" appears, and fails with that
        // output if the process has died or the deadline has passed.
        while (!new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("started")) {
            assertTrue("HBase did not start:\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
                    server.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(300);
        }
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        // server is null if startCluster failed before launching the process.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void tableReadsWritesAndRegionServerCallsAreReported() throws Exception {
        try (AgentRun run = new AgentRun("hbase", 2)) {
            // The program is given the ZooKeeper port and "8".
            run.libs("hbase").start(HbaseApp.class, String.valueOf(zkPort), "8");
            // The program must exit with code 0 within 180.
            assertEquals(run.output(), 0, run.waitFor(180));
            assertTrue(run.output(), run.output().contains("read 8 cells 20 bytes"));
            assertTrue(run.output(), run.output().contains("failed: org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException"));

            List<JsonObject> tables = run.rows("hbase", "hbaseTable");
            // two puts: row keys r0, r1, r2; 3 rows, 4 cells
            assertEquals(2, sum(tables, "tableName", "it_t", "writeCount"));
            assertEquals(6, sum(tables, "tableName", "it_t", "writeByes"));
            assertEquals(3, sum(tables, "tableName", "it_t", "writeColumn"));
            assertEquals(4, sum(tables, "tableName", "it_t", "writeCell"));
            assertEquals(0, sum(tables, "tableName", "it_t", "writeErrorCount"));
            // get, batch get, three scanner rows and the failing get
            assertEquals(6, sum(tables, "tableName", "it_t", "readCount"));
            assertEquals(6, sum(tables, "tableName", "it_t", "readColumn"));
            assertEquals(8, sum(tables, "tableName", "it_t", "readCell"));
            assertEquals(20, sum(tables, "tableName", "it_t", "readByes"));
            assertEquals(1, sum(tables, "tableName", "it_t", "readErrorCount"));
            assertTrue(AgentRun.find(tables, "tableName", "it_t", "readErrorCount", 1).get("readErrorMessage").getAsString()
                    .contains("Column family x does not exist"));
            // the client's own lookup of the table's region is a scan of hbase:meta
            long meta = sum(tables, "tableName", "hbase:meta", "readCount");
            assertTrue(meta > 0);
            // The total read count covers the table's reads and the meta lookups: with meta at 1,
            // the expected total is 7.
            assertEquals(6 + meta, sum(run.rows("hbase", "total"), null, null, "readCount"));

            // one region server: the five calls that are not scans, one scanner call each for the
            // scan and the lookup
            List<JsonObject> servers = run.rows("hbase", "hbaseServer");
            assertEquals(7, sum(servers, "hostname", "localhost", "invokeCount"));
            assertEquals(1, sum(servers, "hostname", "localhost", "invokeErrorCount"));
            // Every server row, not only the summed ones, must name localhost.
            for (JsonObject row : servers) {
                assertEquals("localhost", row.get("hostname").getAsString());
            }
            assertTrue(AgentRun.find(servers, "invokeErrorCount", 1).get("errorMessage").getAsString()
                    .contains("NoSuchColumnFamilyException"));
            // The info row must carry the client version in use.
            AgentRun.find(run.rows("hbase", "hbaseInfo"), "clientVersion", "1.4.14");
        }
    }

    /**
     * With a null keyField, all rows are summed. A row that lacks the field adds 0, so a field
     * seen only in some reports still sums.
     */
    private static long sum(List<JsonObject> rows, String keyField, String key, String field) {
        long sum = 0;
        for (JsonObject row : rows) {
            if (keyField == null || key.equals(row.get(keyField).getAsString())) {
                sum += row.has(field) ? row.get(field).getAsLong() : 0;
            }
        }
        return sum;
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
