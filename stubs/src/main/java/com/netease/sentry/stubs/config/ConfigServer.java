/*
 * Stand-in for the config-centre server, which can't be had here. It speaks, over TCP on loopback,
 * the binary protocol of the agent's config client (config/net): frames of a 20-byte header (magic
 * 0xCADD, flags, request id, status, api key, body length; big-endian) and a JSON body. It registers
 * clients (api key 4), answers fetches (1) and checks (2), holding a check until one of its keys
 * changes or --hold seconds pass, and asks every client for its subscriptions (3) every --obtain
 * seconds, which also keeps the connection alive. Values are "namespace/key=value" entries of a
 * properties file, read again whenever it changes, and of --set; put() changes them in-process.
 *
 *   java -cp stubs/target/sentry-stubs.jar com.netease.sentry.stubs.config.ConfigServer \
 *        --port 9090 [--values values.properties] [--set ns/key=value,...] [--hold 10] [--obtain 30]
 */
package com.netease.sentry.stubs.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ConfigServer {

    private static final short MAGIC = (short) 0xCADD;
    private static final int REQUEST = 0x80, TWOWAY = 0x40;
    private static final byte OK = 20, SERVICE_ERROR = 70;
    private static final int FETCH = 1, CHECK = 2, OBTAIN = 3, REGISTRY = 4;

    /** Values by "namespace/key"; guarded by this object, whose notifyAll wakes held checks. */
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> fixed;
    private final File valuesFile;
    private long fileStamp = -1;
    private final long holdMillis;
    private final ServerSocket serverSocket;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<JsonObject> registrations = new CopyOnWriteArrayList<>();
    private final Map<String, JsonArray> subscriptions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(r, "config-check"));
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, r -> daemon(r, "config-timer"));

    public ConfigServer(int port, Map<String, String> fixed, File valuesFile, int holdSeconds, int obtainSeconds)
            throws IOException {
        this.fixed = fixed;
        this.valuesFile = valuesFile;
        this.holdMillis = holdSeconds * 1000L;
        reload();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        timer.scheduleWithFixedDelay(this::reload, 1, 1, TimeUnit.SECONDS);
        timer.scheduleWithFixedDelay(this::obtainAll, obtainSeconds, obtainSeconds, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Map<String, String> fixed = new HashMap<>();
        for (String entry : opts.getOrDefault("set", "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                fixed.put(entry.substring(0, eq).trim(), entry.substring(eq + 1));
            }
        }
        ConfigServer server = new ConfigServer(Integer.parseInt(opts.getOrDefault("port", "9090")), fixed,
                opts.containsKey("values") ? new File(opts.get("values")) : null,
                Integer.parseInt(opts.getOrDefault("hold", "10")), Integer.parseInt(opts.getOrDefault("obtain", "30")));
        server.start();
        System.out.println("config server listening on " + server.getPort());
    }

    public void start() {
        // Not a daemon: it keeps a server started from main running until stop().
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    Conn c = new Conn(s);
                    conns.add(c);
                    daemon(c, "config-conn-" + s.getPort()).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "config-accept");
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        timer.shutdownNow();
        workers.shutdownNow();
        for (Conn c : conns) {
            c.close();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Sets (null: removes) a value; held checks that carry the key answer at once. */
    public synchronized void put(String namespace, String key, String value) {
        if (value == null) {
            values.remove(namespace + "/" + key);
        } else {
            values.put(namespace + "/" + key, value);
        }
        notifyAll();
    }

    /** Every registration body received, in order. */
    public List<JsonObject> getRegistrations() {
        return new ArrayList<>(registrations);
    }

    /** The last subscription list each client (by its address) gave when asked. */
    public Map<String, JsonArray> getSubscriptions() {
        return new HashMap<>(subscriptions);
    }

    private synchronized void reload() {
        try {
            if (valuesFile == null) {
                if (fileStamp == -1) {
                    values.putAll(fixed);
                    fileStamp = 0;
                }
                return;
            }
            long stamp = valuesFile.lastModified();
            if (stamp == fileStamp) {
                return;
            }
            Properties p = new Properties();
            if (valuesFile.isFile()) {
                try (InputStream in = new FileInputStream(valuesFile)) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            fileStamp = stamp;
            values.clear();
            for (String name : p.stringPropertyNames()) {
                values.put(name, p.getProperty(name));
            }
            values.putAll(fixed);
            System.out.println("config values " + values);
            notifyAll();
        } catch (IOException e) {
            System.out.println("config values not read: " + e);
        }
    }

    private void obtainAll() {
        for (Conn c : conns) {
            try {
                c.obtain();
            } catch (IOException e) {
                c.close();
            }
        }
    }

    private JsonObject register(JsonObject req) {
        registrations.add(req);
        boolean ok = str(req, "sn") != null && !str(req, "sn").isEmpty() && req.has("clusterId")
                && req.get("clusterId").getAsInt() > 0 && str(req, "instance") != null && !str(req, "instance").isEmpty();
        JsonObject resp = new JsonObject();
        resp.addProperty("ok", String.valueOf(ok));
        return resp;
    }

    private synchronized JsonObject fetch(JsonObject req) {
        JsonObject resp = new JsonObject();
        resp.addProperty("value", values.get(str(req, "namespace") + "/" + str(req, "key")));
        return resp;
    }

    /** Waits until one of the keys has a value whose md5 differs from the client's, or the hold ends. */
    private synchronized JsonObject check(JsonObject req) throws InterruptedException {
        long end = System.currentTimeMillis() + holdMillis;
        JsonArray items = new JsonArray();
        JsonArray datas = req.has("datas") && req.get("datas").isJsonArray() ? req.getAsJsonArray("datas") : new JsonArray();
        for (long left = holdMillis; items.size() == 0 && left > 0; left = end - System.currentTimeMillis()) {
            for (JsonElement e : datas) {
                JsonObject d = e.getAsJsonObject();
                String value = values.get(str(d, "namespace") + "/" + str(d, "key"));
                String md5 = value == null ? "" : md5(value);
                if (!md5.equals(str(d, "md5") == null ? "" : str(d, "md5"))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("namespace", str(d, "namespace"));
                    item.addProperty("key", str(d, "key"));
                    item.addProperty("value", value);
                    item.addProperty("md5", md5);
                    item.addProperty("changed", "true");
                    items.add(item);
                }
            }
            if (items.size() == 0) {
                wait(left);
            }
        }
        JsonObject resp = new JsonObject();
        resp.add("items", items);
        return resp;
    }

    /** One client connection: reads frames, answers requests, and takes the answers to its own asks. */
    private class Conn implements Runnable {
        private final Socket socket;
        private final DataOutputStream out;
        private final String client;
        private final Map<Long, Boolean> asked = new ConcurrentHashMap<>();

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            this.client = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
            System.out.println("config client connected " + client);
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    if (in.readShort() != MAGIC) {
                        throw new IOException("bad magic");
                    }
                    int flags = in.readByte() & 0xff;
                    long id = in.readLong();
                    byte status = in.readByte();
                    int apiKey = in.readInt();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    String json = new String(body, StandardCharsets.UTF_8);
                    if ((flags & REQUEST) != 0) {
                        request(flags, id, apiKey, json);
                    } else if (asked.remove(id) != null && status == OK) {
                        JsonElement r = json.isEmpty() ? null : JsonParser.parseString(json);
                        JsonArray items = r != null && r.isJsonObject() && r.getAsJsonObject().has("items")
                                ? r.getAsJsonObject().getAsJsonArray("items") : new JsonArray();
                        subscriptions.put(client, items);
                        System.out.println("config subscriptions of " + client + " " + items);
                    } else {
                        System.out.println("config answer " + id + " status " + status + " " + json);
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("config client " + client + " gone: " + e);
            } finally {
                close();
            }
        }

        private void request(int flags, long id, int apiKey, String json) throws IOException {
            JsonObject req = json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
            System.out.println("config request " + apiKey + " from " + client + " " + json);
            if (apiKey == CHECK) {
                workers.execute(() -> {
                    try {
                        answer(flags, id, OK, check(req));
                    } catch (IOException | InterruptedException e) {
                        close();
                    }
                });
            } else if (apiKey == FETCH) {
                answer(flags, id, OK, fetch(req));
            } else if (apiKey == REGISTRY) {
                answer(flags, id, OK, register(req));
            } else {
                answer(flags, id, SERVICE_ERROR, new JsonPrimitive("unknown api key " + apiKey));
            }
        }

        private void answer(int flags, long id, byte status, JsonElement body) throws IOException {
            if ((flags & TWOWAY) != 0) {
                send(0, id, status, 0, body.toString());
            }
        }

        void obtain() throws IOException {
            long id = ids.incrementAndGet();
            asked.put(id, Boolean.TRUE);
            send(REQUEST | TWOWAY, id, (byte) 0, OBTAIN, "{}");
        }

        private synchronized void send(int flags, long id, byte status, int apiKey, String json) throws IOException {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            out.writeShort(MAGIC);
            out.writeByte(flags);
            out.writeLong(id);
            out.writeByte(status);
            out.writeInt(apiKey);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }

        void close() {
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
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
}
