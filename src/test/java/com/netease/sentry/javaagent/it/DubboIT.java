/*
 * Brings up a ZooKeeper server in a separate JVM on a free loopback port and waits until it
 * accepts connections. It then starts four Dubbo programs under the agent, shared by all tests:
 * two over multicast, and two with trace and dubboIgnoreException on, over ZooKeeper and over
 * Redis. Each test reads the collector rows that a run's master received, and one test also reads
 * the trace log. Because the runs start once in @BeforeClass, tests only wait for rows and never
 * restart programs. @AfterClass closes every run that was started and then ends ZooKeeper.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.sentry.javaagent.it.apps.DubboApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static com.netease.sentry.javaagent.it.AgentRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dubbo programs (DubboApp, provider and consumer in one JVM) side by side: com.alibaba 2.6.12 and
 * org.apache 2.7.23 over the multicast registry on loopback; then, with trace and
 * dubboIgnoreException on, 2.7.23 over ZooKeeper (a 3.5 server in its own JVM, itlibs/dubbo27)
 * and 2.6.12 over Redis (the redis-server on 127.0.0.1:6379).
 */
public class DubboIT {
    /**
     * Class names used to match the method and resource fields in rows and trace trees.
     */
    private static final String GREETER = DubboApp.Greeter.class.getName();
    private static final String RELAY = DubboApp.Relay.class.getName();
    /**
     * JVM options given to every program so reflection into java.lang is allowed.
     */
    private static final List<String> OPENS = Arrays.asList("--add-opens", "java.base/java.lang=ALL-UNNAMED");

    private static File zkDir;
    private static Process zk;
    private static AgentRun v26;
    private static AgentRun v27;
    private static AgentRun zk27;
    private static AgentRun redis26;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh directory under target holds zoo.cfg, the data directory and the server's output
        // file.
        zkDir = Files.createTempDirectory(new File("target").toPath(), "zookeeper").toFile().getAbsoluteFile();
        int zkPort = freePort();
        Properties p = new Properties();
        p.setProperty("tickTime", "2000");
        p.setProperty("dataDir", new File(zkDir, "data").getPath());
        p.setProperty("clientPort", String.valueOf(zkPort));
        // Binds the client port on loopback only, matching the addresses the programs connect to.
        p.setProperty("clientPortAddress", "127.0.0.1");
        // Keeps ZooKeeper from opening its admin HTTP server on a port of its own.
        p.setProperty("admin.enableServer", "false");
        File conf = new File(zkDir, "zoo.cfg");
        try (OutputStream out = new FileOutputStream(conf)) {
            p.store(out, null);
        }
        // Uses the java of the running JVM and the dubbo27 library folder as classpath; stdout and
        // stderr go to zookeeper.out.
        zk = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                new File("../itlibs/dubbo27/target/libs").getAbsolutePath() + "/*",
                "org.apache.zookeeper.server.ZooKeeperServerMain", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(zkDir, "zookeeper.out")).start();
        // Tries to connect every 300 ms for up to 60 s and fails early if the ZooKeeper process
        // has died.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", zkPort)) {
                break;
            } catch (IOException e) {
                assertTrue("zookeeper did not start", zk.isAlive() && System.currentTimeMillis() < end);
                Thread.sleep(300);
            }
        }
        // The two multicast programs use different group addresses and free ports so neither sees
        // the other's providers.
        v26 = run("dubbo26", "dubbo26", false).start(DubboApp.class, "appName=it-app,instance=it-1", OPENS,
                "com.alibaba.dubbo", "multicast://224.5.6.7:" + freePort(), "12");
        v27 = run("dubbo27", "dubbo27", false).start(DubboApp.class, "appName=it-app,instance=it-1", OPENS,
                "org.apache.dubbo", "multicast://224.5.6.8:" + freePort(), "12");
        // The extra trace argument makes the program send the trace ids that
        // consumerCarriesTheTraceToTheProvider looks for.
        zk27 = run("dubbo27-zookeeper", "dubbo27", true).start(DubboApp.class, "appName=it-app,instance=it-1", OPENS,
                "org.apache.dubbo", "zookeeper://127.0.0.1:" + zkPort, "12", "trace");
        redis26 = run("dubbo26-redis", "dubbo26", true).start(DubboApp.class, "appName=it-app,instance=it-1", OPENS,
                "com.alibaba.dubbo", "redis://127.0.0.1:6379", "12", "trace");
    }

    /**
     * Every run sets clusterName it-cluster, the value matched by the targetCluster, sourceCluster
     * and cluster fields below.
     */
    private static AgentRun run(String name, String libs, boolean traceAndIgnore) throws Exception {
        AgentRun run = new AgentRun(name, 2);
        run.props.setProperty("clusterName", "it-cluster");
        if (traceAndIgnore) {
            run.props.setProperty("trace", "true");
            run.props.setProperty("dubboIgnoreException", "true");
        }
        return run.libs(libs);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Some runs may still be null if start failed partway, so only started ones are closed.
        for (AgentRun run : new AgentRun[]{v26, v27, zk27, redis26}) {
            if (run != null) {
                run.close();
            }
        }
        if (zk != null) {
            // waitFor after destroy makes sure the ZooKeeper process has ended before the test JVM
            // moves on.
            zk.destroy();
            zk.waitFor();
        }
    }

    @Test
    public void consumerCallsPerMethodAndTargetCluster() throws Exception {
        for (AgentRun run : new AgentRun[]{v26, v27}) {
            List<JsonObject> detail = run.awaitRows("dubboConsumerCollector", "detail", 150);
            // The program makes 4 hello calls and 1 fail call, giving the totals of 5 calls and 1
            // error checked by assertCluster.
            assertEquals(4, sum(detail, "invokeCount", "method", GREETER + ".hello(String)", "targetCluster", "it-cluster"));
            assertEquals(0, sum(detail, "errorCount", "method", GREETER + ".hello(String)"));
            assertEquals(1, sum(detail, "invokeCount", "method", GREETER + ".fail(String)", "targetCluster", "it-cluster"));
            assertEquals(1, sum(detail, "errorCount", "method", GREETER + ".fail(String)"));
            // Filtering on errorCount 1 picks the row that took the failure, whose lastError must
            // start with the exception type and its message.
            assertTrue(find(detail, "method", GREETER + ".fail(String)", "errorCount", 1).get("lastError")
                    .getAsString().startsWith(DubboApp.GreeterException.class.getName() + ": no x"));
            assertCluster(run, "dubboConsumerCollector", 5, 1);
        }
        // Looks up an info row with the expected version and registry type for each Dubbo line.
        find(v26.rows("dubboConsumerCollector", "info"), "version", "2.6.12", "registerType", "multicast");
        find(v27.rows("dubboConsumerCollector", "info"), "version", "2.7.23", "registerType", "multicast");
    }

    @Test
    public void providerCallsPerMethodAndSourceCluster() throws Exception {
        for (AgentRun run : new AgentRun[]{v26, v27}) {
            List<JsonObject> detail = run.awaitRows("dubboProviderCollector", "detail", 150);
            assertEquals(4, sum(detail, "invokeCount", "method", GREETER + ".hello(String)", "sourceCluster", "it-cluster"));
            assertEquals(1, sum(detail, "errorCount", "method", GREETER + ".fail(String)", "sourceCluster", "it-cluster"));
            List<JsonObject> methods = run.rows("dubboProviderCollector", "method");
            assertEquals(4, sum(methods, "invokeCount", "method", GREETER + ".hello(String)"));
            assertEquals(1, sum(methods, "errorCount", "method", GREETER + ".fail(String)"));
            assertCluster(run, "dubboProviderCollector", 5, 1);
        }
        find(v26.rows("dubboProviderCollector", "info"), "version", "2.6.12", "registerType", "multicast");
        find(v27.rows("dubboProviderCollector", "info"), "version", "2.7.23", "registerType", "multicast");
    }

    /**
     * The registry classes set the type; the provider URL carries its cluster to the consumer.
     * With dubboIgnoreException the declared exception of fail is not counted.
     */
    @Test
    public void zookeeperAndRedisRegistriesAndIgnoredDeclaredExceptions() throws Exception {
        // Each case pairs a run with the Dubbo version and registry type its info rows must show.
        Object[][] cases = {{zk27, "2.7.23", "zookeeper"}, {redis26, "2.6.12", "redis"}};
        for (Object[] c : cases) {
            AgentRun run = (AgentRun) c[0];
            for (String collector : new String[]{"dubboConsumerCollector", "dubboProviderCollector"}) {
                List<JsonObject> detail = run.awaitRows(collector, "detail", 150);
                assertEquals(1, sum(detail, "invokeCount", "method", GREETER + ".fail(String)"));
                // The fail call still counts as a call, but since dubboIgnoreException is on, its
                // declared exception adds no error.
                assertEquals(0, sum(detail, "errorCount", "method", GREETER + ".fail(String)"));
                find(run.rows(collector, "info"), "version", c[1], "registerType", c[2]);
            }
            // 5 hello calls still carry it-cluster as target, taken from the provider URL the
            // registry hands out.
            assertEquals(5, sum(run.rows("dubboConsumerCollector", "detail"), "invokeCount",
                    "method", GREETER + ".hello(String)", "targetCluster", "it-cluster"));
        }
    }

    /**
     * Each relay call arrives with a trace id: the provider continues it (root "0"), its call to
     * Greeter is a consumer entry "0.1" that sends the id on, and Greeter's provider continues
     * from "0.1". Both trees of each call reach the trace log, and TraceBaseInfo counts them.
     */
    @Test
    public void consumerCarriesTheTraceToTheProvider() throws Exception {
        for (AgentRun run : new AgentRun[]{zk27, redis26}) {
            run.awaitRows("dubboConsumerCollector", "detail", 150);
            // Waiting for the program to exit ensures every tree has been written before the trace
            // log is read.
            assertEquals(0, run.waitFor(120));
            List<JsonObject> trees = new ArrayList<>();
            // The trace log holds one JSON tree per line.
            for (String line : Files.readAllLines(new File(run.home, "logs/trace/trace.log").toPath(), StandardCharsets.UTF_8)) {
                trees.add(JsonParser.parseString(line).getAsJsonObject());
            }
            // 5 relay calls × 2 trees each (relay provider and Greeter provider) = 10 lines.
            assertEquals(run.output(), 10, trees.size());
            // The program's trace ids run from it-trace-0 to it-trace-4.
            for (int i = 0; i < 5; i++) {
                JsonObject relay = find(trees, "traceId", "it-trace-" + i, "path", "0", "resource", RELAY,
                        "type", "dubboProviderCollector", "app", "it-app");
                JsonArray children = relay.getAsJsonArray("children");
                assertEquals(1, children.size());
                JsonObject consumer = children.get(0).getAsJsonObject();
                find(Arrays.asList(consumer), "path", "0.1", "resource", GREETER + ".hello", "type", "dubboConsumerCollector");
                // msg must be text followed by one colon and a last part containing no colon.
                assertTrue(consumer.toString(), consumer.get("msg").getAsString().matches(".+:[^:]+"));
                find(trees, "traceId", "it-trace-" + i, "path", "0.1", "resource", GREETER, "type", "dubboProviderCollector");
            }
            List<JsonObject> info = run.rows("TraceBaseInfo", "info");
            // Both counters must match the 10 trees found in the log.
            assertEquals(10, sum(info, "gather_count"));
            assertEquals(10, sum(info, "log_count"));
            find(info, "gather_state", "正在运行(1)", "log_state", "正在运行(1)", "gather_thread_count", 1);
        }
    }

    /**
     * Checks the per-cluster rows for it-cluster and the total rows against the expected call and
     * error counts.
     */
    private static void assertCluster(AgentRun run, String collector, int calls, int errors) {
        List<JsonObject> cluster = run.rows(collector, "cluster");
        assertEquals(calls, sum(cluster, "invokeCount", "cluster", "it-cluster"));
        assertEquals(errors, sum(cluster, "errorCount", "cluster", "it-cluster"));
        assertEquals(calls, sum(run.rows(collector, "total"), "invokeCount"));
    }

    /**
     * The field summed over the rows with the values given as name, value pairs (calls may fall
     * into more than one report).
     */
    private static int sum(List<JsonObject> rows, String field, Object... fieldValues) {
        // Example: sum(detail, "invokeCount", "method", m) adds invokeCount over the rows whose
        // method equals m; filter values go through String.valueOf, so a number such as 1 matches
        // the row's "1".
        int n = 0;
        for (JsonObject row : rows) {
            boolean all = true;
            for (int i = 0; i < fieldValues.length; i += 2) {
                // Every pair must match; one mismatch zeroes this row's share.
                all &= String.valueOf(fieldValues[i + 1]).equals(row.get((String) fieldValues[i]).getAsString());
            }
            n += all ? row.get(field).getAsInt() : 0;
        }
        return n;
    }

    /**
     * Binds port 0 to let the system pick a free port, then closes the socket and returns that
     * number.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
