/*
 * Stand-in for an Elasticsearch 6.x server, which can't be had here. It keeps documents in memory
 * and answers, over HTTP on loopback, the REST calls the 6.x clients make: index (PUT/POST
 * /{index}/{type}[/{id}]), get (GET), exists (HEAD), delete (DELETE), update (POST
 * /{index}/{type}/{id}/_update with a partial "doc"), search and count (/{index}/_search,
 * /{index}/_count, index "_all" or a comma list; queries match_all, term and match on a field of the
 * source). Anything else, a body that is no JSON or an unknown query, gets a 400 error answer;
 * searching an unknown index a 404 one, as the real server does.
 *
 *   java -cp stubs/target/sentry-stubs.jar com.netease.sentry.stubs.elasticsearch.ElasticsearchServer 9200
 */
package com.netease.sentry.stubs.elasticsearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps documents in a map of index name to a map of id to entry, and every exchange goes through
 * handle. handle reads the body and calls route, which is synchronized so requests run one at a
 * time, and sends the answer with the status that route and its helpers put in a one-element
 * array. Documents are keyed by index and id only, so the type in a path does not pick which
 * document is found.
 */
public class ElasticsearchServer {

    /** Documents by index, then by id. Each is {"_type", "_version", "_source"}. */
    private final Map<String, Map<String, JsonObject>> indices = new LinkedHashMap<>();
    private final HttpServer server;

    public ElasticsearchServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        ElasticsearchServer es = new ElasticsearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        es.start();
        System.out.println("elasticsearch stand-in listening on " + es.getPort());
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

    private void handle(HttpExchange ex) throws IOException {
        int[] status = {200};
        JsonObject answer;
        try {
            answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), body(ex), status);
        } catch (RuntimeException e) {
            status[0] = 400;
            answer = error("parse_exception", "failed to parse request: " + e.getMessage(), 400);
        }
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status[0], -1);
            ex.close();
            return;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status[0], bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject route(String method, String path, JsonObject body, int[] status) {
        List<String> p = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                p.add(s);
            }
        }
        boolean read = "GET".equals(method) || "POST".equals(method);
        if (p.size() == 2 && read && (p.get(1).equals("_search") || p.get(1).equals("_count"))) {
            return search(p.get(0), p.get(1).equals("_count"), body, status);
        }
        if (p.size() == 1 && read && (p.get(0).equals("_search") || p.get(0).equals("_count"))) {
            return search("_all", p.get(0).equals("_count"), body, status);
        }
        if (p.size() == 4 && "POST".equals(method) && p.get(3).equals("_update")) {
            return update(p.get(0), p.get(1), p.get(2), body, status);
        }
        if (p.size() == 3 && !p.get(0).startsWith("_") && !p.get(2).startsWith("_")) {
            switch (method) {
                case "PUT":
                case "POST":
                    return index(p.get(0), p.get(1), p.get(2), body, status);
                case "GET":
                case "HEAD":
                    return get(p.get(0), p.get(1), p.get(2), status);
                case "DELETE":
                    return delete(p.get(0), p.get(1), p.get(2), status);
                default:
            }
        }
        if (p.size() == 2 && "POST".equals(method) && !p.get(0).startsWith("_")) {
            return index(p.get(0), p.get(1), UUID.randomUUID().toString(), body, status);
        }
        status[0] = 400;
        return error("illegal_argument_exception", "no handler found for uri [" + path + "] and method [" + method + "]", 400);
    }

    private JsonObject index(String index, String type, String id, JsonObject source, int[] status) {
        if (source == null) {
            status[0] = 400;
            return error("action_request_validation_exception", "Validation Failed: 1: source is missing;", 400);
        }
        Map<String, JsonObject> docs = indices.computeIfAbsent(index, k -> new LinkedHashMap<>());
        JsonObject old = docs.get(id);
        JsonObject doc = new JsonObject();
        doc.addProperty("_type", type);
        doc.addProperty("_version", old == null ? 1 : old.get("_version").getAsLong() + 1);
        doc.add("_source", source);
        docs.put(id, doc);
        status[0] = old == null ? 201 : 200;
        return written(index, id, doc, old == null ? "created" : "updated");
    }

    private JsonObject get(String index, String type, String id, int[] status) {
        JsonObject doc = doc(index, id);
        JsonObject r = new JsonObject();
        r.addProperty("_index", index);
        r.addProperty("_type", doc == null ? type : doc.get("_type").getAsString());
        r.addProperty("_id", id);
        if (doc == null) {
            status[0] = 404;
            r.addProperty("found", false);
            return r;
        }
        r.add("_version", doc.get("_version"));
        r.addProperty("found", true);
        r.add("_source", doc.get("_source"));
        return r;
    }

    private JsonObject delete(String index, String type, String id, int[] status) {
        JsonObject doc = doc(index, id);
        if (doc == null) {
            status[0] = 404;
            doc = new JsonObject();
            doc.addProperty("_type", type);
            doc.addProperty("_version", 1);
            return written(index, id, doc, "not_found");
        }
        indices.get(index).remove(id);
        doc.addProperty("_version", doc.get("_version").getAsLong() + 1);
        return written(index, id, doc, "deleted");
    }

    private JsonObject update(String index, String type, String id, JsonObject body, int[] status) {
        JsonObject doc = doc(index, id);
        if (doc == null) {
            status[0] = 404;
            return error("document_missing_exception", "[" + type + "][" + id + "]: document missing", 404);
        }
        if (body == null || !body.has("doc")) {
            status[0] = 400;
            return error("action_request_validation_exception", "Validation Failed: 1: script or doc is missing;", 400);
        }
        // Each key in the partial doc replaces the top-level source field whole, whereas
        // Elasticsearch merges nested objects recursively, so setting one key inside an object
        // drops its sibling keys here.
        for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("doc").entrySet()) {
            doc.getAsJsonObject("_source").add(e.getKey(), e.getValue());
        }
        doc.addProperty("_version", doc.get("_version").getAsLong() + 1);
        return written(index, id, doc, "updated");
    }

    private JsonObject search(String index, boolean count, JsonObject body, int[] status) {
        List<String> names = index.equals("_all") ? new ArrayList<>(indices.keySet()) : Arrays.asList(index.split(","));
        for (String name : names) {
            if (!indices.containsKey(name)) {
                status[0] = 404;
                return error("index_not_found_exception", "no such index", 404);
            }
        }
        JsonObject query = body != null && body.has("query") ? body.getAsJsonObject("query") : null;
        JsonArray hits = new JsonArray();
        for (String name : names) {
            for (Map.Entry<String, JsonObject> e : indices.get(name).entrySet()) {
                if (matches(query, e.getValue().getAsJsonObject("_source"))) {
                    JsonObject hit = new JsonObject();
                    hit.addProperty("_index", name);
                    hit.add("_type", e.getValue().get("_type"));
                    hit.addProperty("_id", e.getKey());
                    // Every hit scores 1.0, and all matches come back in insertion order: this
                    // stub ignores size, from and sort, while Elasticsearch returns 10 hits by
                    // default, ranked by score.
                    hit.addProperty("_score", 1.0);
                    hit.add("_source", e.getValue().get("_source"));
                    hits.add(hit);
                }
            }
        }
        JsonObject r = new JsonObject();
        if (count) {
            r.addProperty("count", hits.size());
            r.add("_shards", shards(names.size()));
            return r;
        }
        // Fixed at 1 here, not the measured time.
        r.addProperty("took", 1);
        r.addProperty("timed_out", false);
        r.add("_shards", shards(names.size()));
        JsonObject h = new JsonObject();
        h.addProperty("total", hits.size());
        h.addProperty("max_score", hits.size() == 0 ? null : 1.0);
        h.add("hits", hits);
        r.add("hits", h);
        return r;
    }

    /** match_all, or term/match on one field (value given plain or as {"value"|"query": v}). */
    private static boolean matches(JsonObject query, JsonObject source) {
        if (query == null || query.has("match_all")) {
            return true;
        }
        JsonObject clause = query.has("term") ? query.getAsJsonObject("term") : query.getAsJsonObject("match");
        if (clause == null || clause.size() != 1) {
            throw new IllegalArgumentException("unknown query " + query);
        }
        Map.Entry<String, JsonElement> e = clause.entrySet().iterator().next();
        JsonElement want = e.getValue();
        if (want.isJsonObject()) {
            want = want.getAsJsonObject().has("value") ? want.getAsJsonObject().get("value") : want.getAsJsonObject().get("query");
        }
        JsonElement have = source.get(e.getKey());
        // Both term and match compare the whole field value as a string, while Elasticsearch
        // analyzes text for match, so matching one word of a longer text finds nothing in this
        // stub.
        return have != null && want != null && have.getAsString().equals(want.getAsString());
    }

    private JsonObject doc(String index, String id) {
        Map<String, JsonObject> docs = indices.get(index);
        return docs == null ? null : docs.get(id);
    }

    private static JsonObject written(String index, String id, JsonObject doc, String result) {
        JsonObject r = new JsonObject();
        r.addProperty("_index", index);
        r.add("_type", doc.get("_type"));
        r.addProperty("_id", id);
        r.add("_version", doc.get("_version"));
        r.addProperty("result", result);
        r.add("_shards", shards(1));
        r.addProperty("_seq_no", doc.get("_version").getAsLong() - 1);
        r.addProperty("_primary_term", 1);
        return r;
    }

    private static JsonObject shards(int n) {
        JsonObject s = new JsonObject();
        s.addProperty("total", n);
        s.addProperty("successful", n);
        s.addProperty("skipped", 0);
        s.addProperty("failed", 0);
        return s;
    }

    private static JsonObject error(String type, String reason, int status) {
        JsonObject cause = new JsonObject();
        cause.addProperty("type", type);
        cause.addProperty("reason", reason);
        JsonArray root = new JsonArray();
        root.add(cause);
        JsonObject err = cause.deepCopy();
        err.add("root_cause", root);
        JsonObject r = new JsonObject();
        r.add("error", err);
        r.addProperty("status", status);
        return r;
    }

    /** The JSON body, or null when there is none. */
    private static JsonObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        String s = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? null : JsonParser.parseString(s).getAsJsonObject();
    }
}
