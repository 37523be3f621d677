/*
 * Runs three client programs side by side, each under its own agent run, against one in-process
 * HTTP server started in start. The server records the request headers in sent and answers by
 * path. The tests read each run's rows once the runs have collected them, and assertCalls holds
 * the checks shared by every client. All runs and the server are closed once in stop.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.HttpClientApp;
import com.netease.sentry.javaagent.it.apps.OkHttpApp;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.netease.sentry.javaagent.it.AgentRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Programs calling a server of this test through HttpClient 4.2 (execute), HttpClient 4.5
 * (doExecute of DefaultHttpClient and InternalHttpClient, with a pool) and OkHttp 3: five 200s and
 * two 404s per client (and a 201 through OkHttp), then a closed port. The agent announces a
 * collector at its second heartbeat (30 s after the start), so the three programs run side by side.
 */
public class HttpCallsIT {
    private static HttpServer server;
    /** The -sC and -sT request headers, by request path less its last segment. */
    private static final Map<String, String> sent = new ConcurrentHashMap<>();
    private static String base;
    private static int closedPort;
    private static AgentRun v42;
    private static AgentRun v45;
    private static AgentRun ok3;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The key drops the last path segment: "/v45/builder/ok" gives "/v45/builder", the
            // prefix assertCalls looks up. A missing header appears as "null" in the value.
            sent.put(path.substring(0, path.lastIndexOf('/')),
                    exchange.getRequestHeaders().getFirst("-sC") + " " + exchange.getRequestHeaders().getFirst("-sT"));
            // The response header names the server's cluster, which the clients report as
            // "server-cluster".
            exchange.getResponseHeaders().set("-tC", "server-cluster");
            // Paths ending in /ok get 200, paths ending in /created get 201, and all others get
            // 404. The length of 2 matches the "hi" body.
            exchange.sendResponseHeaders(path.endsWith("/ok") ? 200 : path.endsWith("/created") ? 201 : 404, 2);
            exchange.getResponseBody().write("hi".getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The socket is closed at once, leaving a port with nothing listening for the calls that
        // must be refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + closedPort + "/down";
        // Each program gets the client styles to use where it takes them, its own URL prefix, the
        // refused URL and "120".
        v42 = run("httpclient42").start(HttpClientApp.class, "default", base + "/v42", closed, "120");
        v45 = run("httpclient45").start(HttpClientApp.class, "default,builder", base + "/v45", closed, "120");
        ok3 = run("okhttp3").start(OkHttpApp.class, base + "/ok3", closed, "120");
    }

    private static AgentRun run(String libs) throws Exception {
        AgentRun run = new AgentRun(libs, 2);
        // The cluster name set here is what the server later sees in the -sC header.
        run.props.setProperty("clusterName", "it-cluster");
        return run.libs(libs);
    }

    @AfterClass
    public static void stop() {
        // An entry is null if start failed before creating it.
        for (AgentRun run : new AgentRun[]{v42, v45, ok3}) {
            if (run != null) {
                run.close();
            }
        }
        server.stop(0);
    }

    @Test
    public void httpClientCallsOnTheExecuteAndDoExecutePaths() throws Exception {
        assertCalls(v42, "httpClient4", "/v42/default", 1);
        assertEquals("org.apache.http.conn.HttpHostConnectException", v42.rows("httpClient4", "exception").get(0)
                .get("exceptionType").getAsString());
        find(v42.rows("httpClient4", "info"), "httpClientVersion", "4.2.6", "httpCoreVersion", "4.2.5");
        // Seven calls reach the server: five to /ok and two to /missing.
        find(v42.rows("httpClient4", "hostInvocation"), "hostUri", base, "invokeCount", 7, "responseCloseCount", 7);
        find(v42.rows("httpClient4", "hostInvocation"), "hostUri", "http://127.0.0.1:" + closedPort, "errorCount", 1);
        find(v42.rows("httpClient4", "cluster"), "cluster", "server-cluster", "invokeCount", 7);

        assertCalls(v45, "httpClient4", "/v45/default", 2);
        assertCalls(v45, "httpClient4", "/v45/builder", 2);
        List<JsonObject> exceptions = v45.rows("httpClient4", "exception");
        find(exceptions, "exceptionType", "java.net.ConnectException", "count", 1);
        find(exceptions, "exceptionType", "org.apache.http.conn.HttpHostConnectException", "clauseType",
                "java.net.ConnectException", "count", 1);
        find(v45.rows("httpClient4", "info"), "httpClientVersion", "4.5.14", "httpCoreVersion", "4.4.16");
        // Sixteen calls: seven for each of the two clients, plus the two refused ones.
        find(v45.rows("httpClient4", "total"), "invokeCount", 16, "errorCount", 2, "responseCloseCount", 16);
        // Fourteen calls reach the server, seven for each client.
        find(v45.rows("httpClient4", "hostInvocation"), "hostUri", base, "invokeCount", 14);
        find(v45.rows("httpClient4", "cluster"), "cluster", "server-cluster", "invokeCount", 14);
    }

    @Test
    public void pooledClientReportsItsPool() throws Exception {
        v45.awaitRows("httpClient4", "invocation", 120);
        // The pool row is picked by having nothing leased or pending and a max of 20. Its poolId
        // ties the route rows to it, and the server route keeps one idle connection out of a max
        // of 2.
        JsonObject pool = find(v45.rows("httpClient4", "connectionPool"), "leased", 0, "pending", 0, "max", 20);
        find(v45.rows("httpClient4", "connectionPoolRoute"), "poolId", pool.get("poolId").getAsString(),
                "route", "{}->" + base, "leased", 0, "available", 1, "max", 2);
        find(v45.rows("httpClient4", "connectionPoolRoute"), "route", "{}->http://127.0.0.1:" + closedPort,
                "available", 0);
    }

    @Test
    public void socketFactoriesLogTheAddressConnectedTo() throws Exception {
        v42.awaitRows("httpClient4", "invocation", 120);
        v45.awaitRows("httpClient4", "invocation", 120);
        String refused = "httpclient connect 127.0.0.1:" + closedPort + "\n";
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the occurrences: text holding the line once splits into 2 pieces, giving 1.
        assertEquals("4.0-4.2 factory", 1, v42.agentLog().split(refused, -1).length - 1);
        assertEquals("both factories", 2, v45.agentLog().split(refused, -1).length - 1);
        assertTrue(v45.agentLog().contains("httpclient connect 127.0.0.1:" + server.getAddress().getPort() + "\n"));
    }

    @Test
    public void okHttpCalls() throws Exception {
        assertCalls(ok3, "SentryOkhttp", "/ok3", 1);
        find(ok3.rows("SentryOkhttp", "info"), "okHttpClientVersion", "3.14.9");
        // Nine calls: five /ok, two /missing, one /created and one refused; only the refusal is an
        // error.
        find(ok3.rows("SentryOkhttp", "total"), "invokeCount", 9, "errorCount", 1, "responseCloseCount", 9);
        find(ok3.rows("SentryOkhttp", "hostInvocation"), "hostUri", "127.0.0.1", "invokeCount", 9, "errorCount", 1);
        // Eight cluster calls, because the refused call gets no response and so no -tC header.
        find(ok3.rows("SentryOkhttp", "cluster"), "cluster", "server-cluster", "invokeCount", 8);
        // a 201 is a success: counted as a call, not as a bad status code
        find(ok3.rows("SentryOkhttp", "invocation"), "url", base + "/ok3/created", "invokeCount", 1, "errorCount", 0);
        // The statusCode rows as one string, so the URL can be searched for anywhere in them.
        String codes = ok3.rows("SentryOkhttp", "statusCode").toString();
        assertTrue(codes, !codes.contains("/ok3/created"));
    }

    /**
     * The rows of one client's calls under prefix, and of the refused calls (refusals: one per
     * client of the program).
     */
    private static void assertCalls(AgentRun run, String collector, String prefix, int refusals) throws Exception {
        // Waits for invocation rows with 120 as the limit before checking any of them.
        List<JsonObject> invocations = run.awaitRows(collector, "invocation", 120);
        String url = base + prefix;
        find(invocations, "url", url + "/ok", "method", "GET", "invokeCount", 5, "errorCount", 0, "responseCloseCount", 5);
        find(invocations, "url", url + "/missing", "invokeCount", 2, "errorCount", 0);
        find(invocations, "url", "http://127.0.0.1:" + closedPort + "/down", "invokeCount", refusals,
                "errorCount", refusals);
        find(run.rows(collector, "statusCode"), "url", url + "/missing", "code", 404, "count", 2);
        find(run.rows(collector, "clusterInvocation"), "url", prefix + "/ok", "cluster", "server-cluster",
                "invokeCount", 5);
        // The header value must be the run's cluster name followed by a 13-digit number.
        assertTrue(sent.get(prefix), sent.get(prefix).matches("it-cluster \\d{13}"));
    }
}
