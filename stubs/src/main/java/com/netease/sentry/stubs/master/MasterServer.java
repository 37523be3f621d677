/*
 * Stand-in for the master server, which can't be had here. It speaks the agent's transport (HTTP
 * POST, JSON bodies) and does the master's work for one or many agents: gives each host an id and
 * each cluster an id, hands out one monitor item per collector the agent announces, tells the agent
 * when its items changed (md5), answers the config-server list, and keeps every report it receives.
 *
 *   java -cp stubs/target/sentry-stubs.jar com.netease.sentry.stubs.master.MasterServer \
 *        --port 8080 --interval 5 [--second-collectors a,b] [--second-interval 1] \
 *        [--config-servers host:port,...] [--reports reports.jsonl]
 */
package com.netease.sentry.stubs.master;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the agent's POST endpoints with JSON built from the parsed request body, each handler
 * answering 200. Heartbeats give out ids from shared maps through the synchronized id method,
 * which numbers keys 1, 2, 3 in first-seen order, so groupId always equals clusterId. Heartbeats
 * also build items from the announced collector list and report itemChanged whenever the md5 of
 * those items differs from the one the agent sent. Every heartbeat and report is kept in a
 * synchronized list that getHeartbeats and getReports copy. Reports are also appended, one JSON
 * line each, to the optional report file.
 */
public class MasterServer {

    private final Gson gson = new Gson();
    private final int interval;
    private final int secondInterval;
    private final List<String> secondCollectors;
    private final List<String> configServers;
    private final File reportFile;
    private final HttpServer server;
    /**
     * Heartbeats and reports are printed when run from the command line.
     */
    private boolean print;

    private final Map<String, Integer> hostIds = new HashMap<>();
    private final Map<String, Integer> clusterIds = new HashMap<>();
    private final Map<String, Integer> domainIds = new HashMap<>();
    private final Map<String, Integer> collectorIds = new HashMap<>();
    private final List<JsonObject> heartbeats = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());

    public MasterServer(int port, int interval, int secondInterval, List<String> secondCollectors,
                        List<String> configServers, File reportFile) throws IOException {
        this.interval = interval;
        this.secondInterval = secondInterval;
        this.secondCollectors = secondCollectors;
        this.configServers = configServers;
        this.reportFile = reportFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/heartbeat", ex -> answer(ex, heartbeat(read(ex))));
        server.createContext("/configExtra", ex -> answer(ex, configExtra(read(ex))));
        server.createContext("/configServer", ex -> answer(ex, configServer(read(ex))));
        server.createContext("/report", ex -> answer(ex, report("/report", read(ex))));
        server.createContext("/secondReport", ex -> answer(ex, report("/secondReport", read(ex))));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        MasterServer master = new MasterServer(Integer.parseInt(opts.getOrDefault("port", "8080")),
                Integer.parseInt(opts.getOrDefault("interval", "5")),
                Integer.parseInt(opts.getOrDefault("second-interval", "1")),
                list(opts.get("second-collectors")), list(opts.get("config-servers")),
                opts.containsKey("reports") ? new File(opts.get("reports")) : null);
        master.print = true;
        master.start();
        System.out.println("master listening on " + master.getPort());
    }

    private static List<String> list(String s) {
        return s == null || s.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(s.trim().split("\\s*,\\s*"));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<JsonObject> getHeartbeats() {
        synchronized (heartbeats) {
            return new ArrayList<>(heartbeats);
        }
    }

    public List<JsonObject> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    private synchronized int id(Map<String, Integer> ids, String key) {
        return ids.computeIfAbsent(key, k -> ids.size() + 1);
    }

    private JsonObject heartbeat(JsonObject req) {
        heartbeats.add(req);
        if (print) {
            System.out.println("heartbeat " + req);
        }
        JsonObject resp = new JsonObject();
        String sn = str(req, "serviceTag");
        String app = str(req, "appName");
        if (sn == null || app == null) {
            resp.addProperty("errorCode", 1);
            resp.addProperty("errorMsg", "serviceTag and appName are required");
            return resp;
        }
        String clusterName = str(req, "clusterName") != null ? str(req, "clusterName") : app;
        JsonArray items = new JsonArray();
        JsonArray secondItems = new JsonArray();
        for (String collector : list(str(req, "collectors"))) {
            items.add(item(app, collector, interval));
            if (secondCollectors.contains(collector)) {
                secondItems.add(item(app, collector, secondInterval));
            }
        }
        String md5 = md5(items.toString() + secondItems);
        resp.addProperty("errorCode", 0);
        resp.addProperty("clusterName", clusterName);
        resp.addProperty("clusterId", id(clusterIds, clusterName));
        resp.addProperty("hostId", id(hostIds, sn));
        resp.addProperty("domainId", id(domainIds, app));
        resp.addProperty("groupId", id(clusterIds, clusterName));
        resp.addProperty("itemMd5", md5);
        resp.addProperty("itemChanged", !md5.equals(str(req, "itemMd5")));
        resp.add("monitorItems", items);
        resp.add("secondMonitorItems", secondItems);
        return resp;
    }

    private JsonObject item(String app, String collector, int seconds) {
        JsonObject item = new JsonObject();
        int collectorId = id(collectorIds, collector);
        item.addProperty("monitorItemId", collectorId * 10 + (seconds == interval ? 0 : 1));
        item.addProperty("monitorItemName", app + "." + collector);
        item.addProperty("collectorId", collectorId);
        item.addProperty("collectorName", collector);
        item.addProperty("interval", seconds);
        return item;
    }

    private JsonObject configExtra(JsonObject req) {
        JsonObject resp = new JsonObject();
        resp.addProperty("errorCode", 0);
        JsonObject extra = new JsonObject();
        for (Map.Entry<String, Integer> e : clusterIds.entrySet()) {
            if (req.has("clusterId") && e.getValue() == req.get("clusterId").getAsInt()) {
                extra.addProperty("clusterName", e.getKey());
            }
        }
        resp.add("extra", extra);
        return resp;
    }

    private JsonObject configServer(JsonObject req) {
        String md5 = md5(String.join(",", configServers));
        JsonObject resp = new JsonObject();
        resp.addProperty("md5", md5);
        resp.addProperty("changed", String.valueOf(!md5.equals(str(req, "md5"))));
        resp.add("configServerList", gson.toJsonTree(configServers));
        return resp;
    }

    private JsonObject report(String path, JsonObject req) throws IOException {
        req.addProperty("path", path);
        reports.add(req);
        String line = req.toString();
        if (print) {
            System.out.println("report " + line);
        }
        if (reportFile != null) {
            synchronized (this) {
                try (OutputStream out = new FileOutputStream(reportFile, true)) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        JsonObject resp = new JsonObject();
        resp.addProperty("errorCode", 0);
        return resp;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        return JsonParser.parseString(new String(buf.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }


    private void answer(HttpExchange ex, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
