/*
 * Starts one Elasticsearch server on a free port and two programs under the agent that share it: a
 * REST client program with request body recording on and a slow threshold of 0, and an HttpClient
 * program. The tests read the elasticSearchSentry rows the master received, the collector list in
 * the last heartbeat, and the agent log. A third test brings up its own server and run, loading
 * the client libraries in a separate class loader. @AfterClass closes both shared runs before
 * stopping the server.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.ElasticsearchApp;
import com.netease.sentry.javaagent.it.apps.HttpClientApp;
import com.netease.sentry.stubs.elasticsearch.ElasticsearchServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.List;

import static com.netease.sentry.javaagent.it.AgentRun.find;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The high-level REST client 6.8 against the stand-in server (with request bodies recorded and
 * every call slow), and beside it an HttpClient program, which Elasticsearch monitoring (on by
 * default) must leave alone: the agent announces collectors 30 s after the start.
 */
public class ElasticsearchIT {
    private static ElasticsearchServer server;
    private static AgentRun es;
    private static AgentRun http;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks a free port; both programs reach it through getPort.
        server = new ElasticsearchServer(0);
        server.start();
        es = new AgentRun("elasticsearch6", 2);
        es.props.setProperty("requestBodyRecordEnable", "true");
        // With a threshold of 0, the update call is reported in slowQuery together with its
        // recorded body.
        es.props.setProperty("esSlowTime", "0");
        // Only the elasticsearch6 libraries are given here, so the program's client classes come
        // from the application classpath.
        es.libs("elasticsearch6").start(ElasticsearchApp.class, String.valueOf(server.getPort()), "120");
        String base = "http://127.0.0.1:" + server.getPort();
        http = new AgentRun("es-httpclient45", 2).libs("httpclient45")
                .start(HttpClientApp.class, "builder", base, base + "/_nothing", "120");
    }

    @AfterClass
    public static void stop() {
        for (AgentRun run : new AgentRun[]{es, http}) {
            if (run != null) {
                run.close();
            }
        }
        // Stopped only after both runs are closed, so neither program loses its server while still
        // running.
        server.stop();
    }

    @Test
    public void highLevelClientCallsReachIndicesServerUrlsAndExceptions() throws Exception {
        List<JsonObject> indices = es.awaitRows("elasticSearchSentry", "indices", 120);
        String out = es.output();
        assertTrue(out, out.contains("title=dune") && out.contains("search 1\n") && out.contains("count 2\n")
                && out.contains("update UPDATED") && out.contains("delete DELETED"));
        find(indices, "tableName", "books", "readCount", 4, "readErrorCount", 0, "writeCount", 1, "writeByes", 21);
        find(indices, "tableName", "films", "readCount", 0, "writeCount", 1);
        find(indices, "tableName", "missing", "readCount", 1, "readErrorCount", 1);
        // Totals add up the index rows: reads 4 on books + 1 on missing = 5, errors 1 from
        // missing, writes 1 on books + 1 on films = 2.
        find(es.rows("elasticSearchSentry", "total"), "readCount", 5, "readErrorCount", 1, "writeCount", 2);
        find(es.rows("elasticSearchSentry", "elasticSearchServer"), "hostname", "127.0.0.1:" + server.getPort(),
                "invokeCount", 10, "invokeErrorCount", 1);
        find(es.rows("elasticSearchSentry", "elasticSearchInfo"), "lowClientVersion", "6.8.23",
                "highClientVersion", "6.8.23");

        List<JsonObject> exceptions = es.rows("elasticSearchSentry", "exception");
        // The update with no id fails validation in the client, yet it is still recorded with its
        // query text.
        assertTrue(find(exceptions, "exceptionType", "org.elasticsearch.action.ActionRequestValidationException",
                "count", 1, "message", "Validation Failed: 1: id is missing;").get("query").getAsString()
                .startsWith("update {[books][_doc][null]"));
        assertTrue(find(exceptions, "exceptionType", "org.elasticsearch.client.ResponseException", "count", 1)
                .get("query").getAsString().contains("indices=[missing]"));

        List<JsonObject> urls = es.rows("elasticSearchSentry", "urlPath");
        find(urls, "url", "/books/_doc/1", "method", "GET", "invokeCount", 1, "errorCount", 0);
        find(urls, "url", "/books/_doc/1", "method", "PUT", "invokeCount", 1);
        find(urls, "url", "/missing/_search", "method", "POST", "invokeCount", 1, "errorCount", 1);
        find(es.rows("elasticSearchSentry", "slowQuery"), "url", "/books/_doc/2/_update",
                "requestBody", "{\"doc\":{\"year\":1816}}", "invokeCount", 1);

        // The last heartbeat is used because the agent announces collectors only some time after
        // start.
        String collectors = lastCollectors(es);
        assertTrue(collectors, collectors.contains("elasticSearchSentry"));
        assertFalse(collectors, collectors.contains("lettuceRedis"));
        // Instrumenting must not have failed for any class.
        assertFalse(es.agentLog(), es.agentLog().contains("failed to change byte code"));
    }

    /**
     * The same program in a class loader of its own, as in a servlet container, which the agent's
     * class pool does not see by itself.
     */
    @Test
    public void clientInItsOwnClassLoaderIsMonitoredToo() throws Exception {
        ElasticsearchServer own = new ElasticsearchServer(0);
        own.start();
        try (AgentRun run = new AgentRun("elasticsearch6-own-loader", 2)) {
            // No libraries go on the classpath; the program gets the library folder as an argument
            // and loads it in a class loader of its own.
            run.libs().start(ElasticsearchApp.InOwnLoader.class, new File("../itlibs/elasticsearch6/target/libs")
                    .getAbsolutePath(), String.valueOf(own.getPort()), "120");
            find(run.awaitRows("elasticSearchSentry", "indices", 120), "tableName", "books", "readCount", 4,
                    "writeCount", 1);
            assertFalse(run.agentLog(), run.agentLog().contains("failed to change byte code"));
        } finally {
            own.stop();
        }
    }

    @Test
    public void httpClientProgramIsLeftToItsOwnCollector() throws Exception {
        // Waiting for this collector's rows shows the program is being monitored before its
        // collector list is checked.
        http.awaitRows("httpClient4", "invocation", 120);
        String collectors = lastCollectors(http);
        assertFalse(collectors, collectors.contains("elasticSearchSentry"));
        assertFalse(http.agentLog(), http.agentLog().contains("failed to change byte code"));
    }

    /**
     * Returns the collectors string from the most recent heartbeat the master recorded for this
     * run.
     */
    private static String lastCollectors(AgentRun run) {
        List<JsonObject> beats = run.master.getHeartbeats();
        return beats.get(beats.size() - 1).get("collectors").getAsString();
    }
}
