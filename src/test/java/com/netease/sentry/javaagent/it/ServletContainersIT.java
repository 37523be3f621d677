/*
 * Starts several servlet containers, each in its own agent run with the same URL pattern,
 * header-size and trace settings. Each per-container test checks the URL rows, error codes, caller
 * cluster and trace log through assertRequests. assertSum and traces poll, because rows and trace
 * lines can arrive after the first report. Tomcat 6 gets its own home as user.home and is expected
 * to stop itself, after which the agent must stop reporting.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.sentry.javaagent.it.apps.WebApps;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.netease.sentry.javaagent.it.AgentRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The programs of WebApps in Tomcat 9, Jetty 9, Jetty 6, Undertow and Resin 4 side by side, with
 * tracing on: /hello (success code 200 only) and /missing/* never start a trace of their own,
 * /order.do (by its "method" parameter) traces every request. And Tomcat 6, which the program
 * stops after its calls.
 */
public class ServletContainersIT {
    private static final String PATTERN = "/hello;codes=200;trace=0,/order.do?method,/missing/*;trace=0";
    private static AgentRun tomcat;
    private static AgentRun jetty;
    private static AgentRun jetty6;
    private static AgentRun undertow;
    private static AgentRun resin;
    private static AgentRun tomcat6;

    @BeforeClass
    public static void start() throws Exception {
        // Each container has its own AgentRun, so rows and reports stay separate per container.
        tomcat = run("tomcat9").start(WebApps.Tomcat.class, "60");
        jetty = run("jetty9").start(WebApps.Jetty.class, "60");
        jetty6 = run("jetty6").start(WebApps.Jetty6.class, "60");
        undertow = run("undertow").start(WebApps.Undertow.class, "60");
        resin = run("resin").start(WebApps.Resin.class, "60");
        // The run is created before starting, so that its home can be passed as -Duser.home.
        tomcat6 = run("tomcat6");
        // with debug on, the rewritten StandardService is written to the user's home
        tomcat6.start(WebApps.Tomcat6.class, "appName=it-app,instance=it-1",
                Collections.singletonList("-Duser.home=" + tomcat6.home), "30");
    }

    /**
     * Applies the shared agent properties and the container's libraries, and returns the run for
     * start to be chained.
     */
    private static AgentRun run(String libs) throws Exception {
        AgentRun run = new AgentRun(libs, 2);
        run.props.setProperty("clusterName", "it-cluster");
        run.props.setProperty("urlPattern", PATTERN);
        run.props.setProperty("urlHeadSizeEnabled", "true");
        run.props.setProperty("trace", "true");
        // libs returns the run, so the caller can chain start.
        return run.libs(libs);
    }

    @AfterClass
    public static void stop() {
        // A field is still null if start failed before creating that run, so it is skipped.
        for (AgentRun run : new AgentRun[]{tomcat, jetty, jetty6, undertow, resin, tomcat6}) {
            if (run != null) {
                run.close();
            }
        }
    }

    @Test
    public void tomcat() throws Exception {
        assertRequests(tomcat, "9.0.98");
        // All four GET /hello requests fall in the kb0_1 header-size bucket.
        assertSum(tomcat, "headerSize", "kb0_1", 4, "url", "/hello", "method", "GET");
    }

    @Test
    public void jetty() throws Exception {
        assertRequests(jetty, "9.4.57.v20241219");
    }

    @Test
    public void jetty6() throws Exception {
        assertRequests(jetty6, "6.1.26");
    }

    @Test
    public void undertow() throws Exception {
        assertRequests(undertow, "2.2.37.Final");
    }

    @Test
    public void resin() throws Exception {
        assertRequests(resin, "4.0.66");
    }

    @Test
    public void tomcatThreadPoolAndVersionByJmx() throws Exception {
        JsonObject pool = tomcat.awaitRows("TomcatCollector", "tomcat", 120).get(0);
        // The JMX thread-pool row must report maxThreads 200 and carry the busy and count fields.
        assertEquals(200, pool.get("maxThreads").getAsInt());
        assertTrue(pool.has("currentThreadsBusy") && pool.has("currentThreadsBusyMax") && pool.has("currentThreadCount"));
        find(tomcat.awaitRows("TomcatCollector", "tomcatInfo", 60), "tomcatVersion", "Apache Tomcat/9.0.98");
    }

    @Test
    public void webAppLoaderTakesAgentClassesFromItsParent() throws Exception {
        // The first url rows show that the program has served requests, so its output holds the
        // loader line.
        tomcat.awaitRows("Url", "url", 120);
        // The agent class seen inside the web application must come from the agent jar.
        assertTrue(tomcat.output(), tomcat.output().contains("agent class from jar:file:" + AgentRun.AGENT_JAR));
    }

    @Test
    public void stoppingTomcat6StopsTheAgent() throws Exception {
        // The output is polled every 500 ms for up to 150 s until the program reports that Tomcat
        // stopped.
        long end = System.currentTimeMillis() + 150000;
        while (!tomcat6.output().contains("tomcat stopped") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertTrue(tomcat6.output(), tomcat6.output().contains("tomcat stopped"));
        assertTrue(tomcat6.agentLog(), tomcat6.agentLog().contains("collector stopped"));
        // The rewritten StandardService was written to the run's home, passed as user.home.
        assertTrue(new File(tomcat6.home, "StandardService.class").exists());
        int reports = tomcat6.master.getReports().size();
        Thread.sleep(6000);
        // No report may arrive in 6 s after the stop, so the agent has stopped sending.
        assertEquals(reports, tomcat6.master.getReports().size());
        find(tomcat6.rows("Url", "urlErrorStatusCode"), "url", "/hello", "code", 500, "count", 1);
        find(tomcat6.rows("TomcatCollector", "tomcatInfo"), "tomcatVersion", "Apache Tomcat/6.0.53");
    }

    /**
     * Per-URL rows (runningCount 0: every start has its end), failure codes, the server version,
     * the caller's cluster and -tC, and the trace log: the request bringing trace id it-trace-1
     * on path 0.1, and one new trace (path 0) per /order.do request.
     */
    private static void assertRequests(AgentRun run, String version) throws Exception {
        assertSum(run, "url", "invokeCount", 4, "url", "/hello", "method", "GET");
        assertSum(run, "url", "errorCount", 1, "url", "/hello");
        // list and add are separate rows, because the pattern splits /order.do by its method
        // parameter.
        assertSum(run, "url", "invokeCount", 2, "url", "/order.do?method=list", "errorCount", 0);
        assertSum(run, "url", "invokeCount", 1, "url", "/order.do?method=add");
        assertSum(run, "url", "invokeCount", 2, "url", "/missing/*", "errorCount", 2, "has200", false);
        for (JsonObject row : run.rows("Url", "url")) {
            assertEquals(String.valueOf(row), 0, row.get("runningCount").getAsInt());
        }
        assertSum(run, "urlErrorStatusCode", "count", 2, "url", "/missing/*", "code", 404);
        // The single /hello error is the 500, since only 200 counts as success for /hello.
        assertSum(run, "urlErrorStatusCode", "count", 1, "url", "/hello", "code", 500);
        find(run.rows("Url", "info"), "serverVersion", version);
        find(run.rows("Url", "cluster"), "cluster", "it-caller", "invokeCount", 1);
        find(run.rows("Url", "clusterInvocation"), "url", "/hello", "cluster", "it-caller", "invokeCount", 1);
        // The response shown in the output carries the agent's cluster name in -tC.
        assertTrue(run.output(), run.output().contains("/hello 200 -tC=it-cluster"));

        // 4 traces: the incoming /hello trace, plus one new trace for each of the three /order.do
        // requests (two list and one add).
        List<JsonObject> traces = traces(run, 4);
        find(traces, "traceId", "it-trace-1", "path", "0.1", "resource", "/hello.GET", "type", "Url");
        JsonObject list = find(traces, "resource", "/order.do?method=list.GET", "path", "0");
        JsonObject add = find(traces, "resource", "/order.do?method=add.GET", "path", "0");
        // Each /order.do request starts its own trace, so list and add cannot share a trace id.
        assertNotEquals(list.get("traceId"), add.get("traceId"));
    }

    /**
     * Waits until the sum of field over the Url rows of the model having the given field values
     * is the expected one.
     */
    private static void assertSum(AgentRun run, String model, String field, long expected, Object... match)
            throws Exception {
        run.awaitRows("Url", model, 120);
        // Starting at -1 makes the loop always run at least once, including when 0 is expected.
        long sum = -1;
        // At most 100 passes about 100 ms apart; the loop stops as soon as the sum matches.
        for (int i = 0; i < 100 && sum != expected; i++) {
            sum = 0;
            for (JsonObject row : run.rows("Url", model)) {
                boolean all = true;
                // The match array holds name and value pairs. A row lacking a name never matches.
                for (int k = 0; k < match.length; k += 2) {
                    // Values are compared as strings, so 404 matches "404" and false matches the
                    // JSON boolean's "false".
                    all &= row.has((String) match[k]) && String.valueOf(match[k + 1]).equals(row.get((String) match[k]).getAsString());
                }
                sum += all ? row.get(field).getAsLong() : 0;
            }
            // The first retry is immediate; later ones wait 100 ms.
            Thread.sleep(i == 0 ? 0 : 100);
        }
        assertEquals(model + " " + field + " of " + java.util.Arrays.toString(match) + " in " + run.rows("Url", model),
                expected, sum);
    }

    private static List<JsonObject> traces(AgentRun run, int count) throws InterruptedException, IOException {
        // Each line of the trace log in the run's home is parsed as one JSON object.
        File log = new File(run.home, "logs/trace/trace.log");
        List<JsonObject> traces = new ArrayList<>();
        // The whole file is reread every 100 ms, for at most 600 passes (about 60 s), until at
        // least count lines are present.
        for (int i = 0; i < 600 && traces.size() < count; i++) {
            Thread.sleep(100);
            // Clearing before each reread keeps lines from an earlier pass from being counted
            // twice.
            traces.clear();
            if (log.exists()) {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    traces.add(JsonParser.parseString(line).getAsJsonObject());
                }
            }
        }
        // More lines than expected also fail, so no extra trace may be logged.
        assertEquals(String.valueOf(traces), count, traces.size());
        return traces;
    }
}
