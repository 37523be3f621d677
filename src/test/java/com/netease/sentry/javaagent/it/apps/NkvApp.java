package com.netease.sentry.javaagent.it.apps;

import com.netease.backend.nkv.client.impl.DefaultNkvClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs n rounds of put, get, batchGet (the key and a missing one), remove and a get of the removed
 * key (a miss) through the NKV stand-in client with data servers 127.0.0.1 at the given ports,
 * then one more batchGet and a get of an empty key (refused), then stays up for the given seconds.
 * Args: n seconds port...
 */
public class NkvApp {
    public static void main(String[] args) throws Exception {
        int n = Integer.parseInt(args[0]);
        List<InetSocketAddress> servers = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            servers.add(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[i])));
        }
        DefaultNkvClient client = new DefaultNkvClient(servers);
        short ns = 7;
        for (int i = 0; i < n; i++) {
            byte[] key = bytes("key" + i);
            client.put(ns, key, bytes("v" + i));
            System.out.println("got " + new String(client.get(ns, key).getResult(), "UTF-8"));
            client.batchGet(ns, Arrays.asList(key, bytes("missing")));
            client.remove(ns, key);
            client.get(ns, key);
        }
        client.batchGet(ns, Arrays.asList(bytes("key0"), bytes("missing")));
        try {
            client.get(ns, new byte[0]);
        } catch (IllegalArgumentException e) {
            System.out.println("failed: " + e.getMessage());
        }
        Thread.sleep(Long.parseLong(args[1]) * 1000);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
