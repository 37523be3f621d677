/*
 * Formats and starts a single-node KRaft broker in a separate JVM, then runs a producer and
 * consumer program with the agent attached. The test checks the kafkaBase rows and reports the
 * master received. startBroker sets dir and port, which java and the test rely on, and stopBroker
 * ends the broker. java builds the class path from the broker library folder and writes each
 * process's output to a file under dir.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.KafkaApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A KRaft broker (itlibs/kafka-broker) in its own JVM on loopback; the program (itlibs/kafka,
 * kafka-clients 3.4.1) produces and consumes with the agent attached.
 */
public class KafkaIT {

    private static File dir;
    private static Process broker;
    private static int port;

    @BeforeClass
    public static void startBroker() throws Exception {
        dir = Files.createTempDirectory(new File("target").toPath(), "kafka-broker").toFile().getAbsoluteFile();
        port = freePort();
        // A second free port for the controller listener.
        int controller = freePort();
        Properties p = new Properties();
        // One node acts as both broker and controller. Replication factors of 1 fit a single
        // broker, and a delay of 0 lets the consumer group form without waiting.
        p.setProperty("process.roles", "broker,controller");
        p.setProperty("node.id", "1");
        p.setProperty("controller.quorum.voters", "1@127.0.0.1:" + controller);
        p.setProperty("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller);
        p.setProperty("controller.listener.names", "CONTROLLER");
        p.setProperty("log.dirs", new File(dir, "data").getPath());
        p.setProperty("offsets.topic.replication.factor", "1");
        p.setProperty("transaction.state.log.replication.factor", "1");
        p.setProperty("transaction.state.log.min.isr", "1");
        p.setProperty("group.initial.rebalance.delay.ms", "0");
        File conf = new File(dir, "server.properties");
        try (OutputStream out = new FileOutputStream(conf)) {
            p.store(out, null);
        }
        // The storage must be formatted with a cluster id before the broker can start, and the
        // format process must exit with code 0.
        assertEquals(0, java("format", "kafka.tools.StorageTool", "format", "-t", "aXRLYWZrYUNsdXN0ZXJJRA", "-c", conf.getPath()).waitFor());
        broker = java("broker", "-Xmx512m", "kafka.Kafka", conf.getPath());
        // Polls with socket connects up to 60 seconds, failing if the broker process dies first.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                assertTrue("broker did not start", broker.isAlive() && System.currentTimeMillis() < end);
                Thread.sleep(300);
            }
        }
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        if (broker != null) {
            broker.destroy();
            broker.waitFor();
        }
    }

    @Test
    public void producerAndConsumerReportBrokerTopicsPartitionsAndTheProducerSide() throws Exception {
        try (AgentRun run = new AgentRun("kafka", 2)) {
            // The program is given the bootstrap address and "8".
            run.libs("kafka").start(KafkaApp.class, "127.0.0.1:" + port, "8");
            // Waits for consumer rows with 120 as the limit before waiting for the program to
            // exit.
            List<JsonObject> consumer = run.awaitRows("kafkaBase", "consumer", 120);
            assertEquals(0, run.waitFor(60));
            // The 5518 bytes are values of 100 to 1000 bytes summing to 5500, plus nine 2-byte
            // keys k0 to k8, 18 bytes.
            assertTrue(run.output(), run.output().contains("consumed 10 bytes 5518"));

            assertEquals(10, sum(run.rows("kafkaBase", "detail"), "host", "127.0.0.1", "writeCount"));
            // record i: key "k"+i (none for i=9), value 100*(i+1) bytes; even i to it-a partition i/2%2, odd to it-b
            assertEquals(1506, sum(run.rows("kafkaBase", "partition"), "partition", "it-a_0", "readBytes"));
            assertEquals(1004, sum(run.rows("kafkaBase", "partition"), "partition", "it-a_1", "readBytes"));
            assertEquals(3008, sum(run.rows("kafkaBase", "partition"), "partition", "it-b_0", "readBytes"));
            assertEquals(2510, sum(run.rows("kafkaBase", "topic"), "topic", "it-a", "readBytes"));
            long written = sum(run.rows("kafkaBase", "topic"), "topic", "it-a", "writeBytes");
            // Bytes written to it-a exceed the 2510 bytes read from it, and equal the sum over its
            // two partitions.
            assertTrue(written > 2510);
            assertEquals(written, sum(run.rows("kafkaBase", "partition"), "partition", "it-a_0", "writeBytes")
                    + sum(run.rows("kafkaBase", "partition"), "partition", "it-a_1", "writeBytes"));
            // Written bytes over both topics must equal the host's writeTotalBytes.
            assertEquals(written + sum(run.rows("kafkaBase", "topic"), "topic", "it-b", "writeBytes"),
                    sum(run.rows("kafkaBase", "detail"), "host", "127.0.0.1", "writeTotalBytes"));

            assertEquals(5, sum(consumer, "topic", "it-b", "count"));
            assertEquals(3008, sum(consumer, "topic", "it-b", "bytes"));
            // no clusterName is set: the producer sends the one the master gave, there the app name
            assertEquals("it-app", AgentRun.find(consumer, "topic", "it-a").get("producer").getAsString());
            // All 10 records, across both topics, name the same producer app.
            assertEquals(10, sum(run.rows("kafkaBase", "consumer2"), "producer", "it-app", "count"));
            assertEquals("3.4.1", run.rows("kafkaBase", "version").get(0).get("version").getAsString());

            // the producer side comes in reports of its own, under the producer's app, instance and item
            String own = null;
            List<String> producerSide = new ArrayList<>();
            // Builds an id string for each report item from the report's app, instance, host and
            // cluster, and the item's monitor and collector ids. The item carrying version gives
            // the program's own ids. Each item carrying producer must be the only item in its
            // report and have those same ids.
            for (JsonObject report : run.master.getReports()) {
                for (JsonElement e : report.getAsJsonArray("collectorDataList")) {
                    JsonObject item = e.getAsJsonObject();
                    String ids = report.get("appName").getAsString() + "/" + report.get("instance").getAsString() + "/"
                            + report.get("hostId") + "/" + report.get("clusterId") + "/" + item.get("monitorItemId") + "/" + item.get("collectorId");
                    if (item.getAsJsonObject("data").has("version")) {
                        own = ids;
                    } else if (item.getAsJsonObject("data").has("producer")) {
                        assertEquals(1, report.getAsJsonArray("collectorDataList").size());
                        producerSide.add(ids);
                    }
                }
            }
            // Throws NullPointerException rather than failing the assertion if no version item was
            // seen.
            assertTrue(own.startsWith("it-app/it-1/"));
            assertTrue(!producerSide.isEmpty());
            for (String ids : producerSide) {
                assertEquals(own, ids);
            }
            List<JsonObject> producer = run.rows("kafkaBase", "producer");
            assertEquals(2510, sum(producer, "topic", "it-a", "bytes"));
            assertEquals(5, sum(producer, "topic", "it-b", "count"));
            assertEquals("it-app", AgentRun.find(producer, "topic", "it-b").get("consumer").getAsString());
        }
    }

    /**
     * Only rows whose keyField equals key are summed. Matching rows must carry both fields.
     */
    private static long sum(List<JsonObject> rows, String keyField, String key, String field) {
        long sum = 0;
        for (JsonObject row : rows) {
            if (key.equals(row.get(keyField).getAsString())) {
                sum += row.get(field).getAsLong();
            }
        }
        return sum;
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Joins every broker library jar with the path separator, runs it on the tests' Java, and
     * writes merged output to name.out under dir. dir must already be set.
     */
    private static Process java(String name, String... args) throws IOException {
        StringBuilder cp = new StringBuilder();
        for (File jar : new File("../itlibs/kafka-broker/target/libs").getAbsoluteFile().listFiles()) {
            cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(jar.getPath());
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp.toString()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, name + ".out")).start();
    }
}
