package com.netease.sentry.javaagent.it.apps;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClient;

import java.util.Arrays;

/**
 * Runs n rounds of set, get, a multi-get (the key and a missing one), delete and a get of the
 * deleted key (a miss) through xmemcached against 127.0.0.1:port, then one more multi-get and a
 * get of a key with a space (refused by the client), then stays up for the given seconds.
 * Args: port n keyPrefix seconds.
 */
public class XMemcachedApp {
    public static void main(String[] args) throws Exception {
        int n = Integer.parseInt(args[1]);
        String p = args[2];
        MemcachedClient client = new XMemcachedClient("127.0.0.1", Integer.parseInt(args[0]));
        for (int i = 0; i < n; i++) {
            client.set(p + i, 0, "v" + i);
            client.get(p + i);
            client.get(Arrays.asList(p + i, p + "missing"));
            client.delete(p + i);
            client.get(p + i);
        }
        client.get(Arrays.asList(p + 0, p + "missing"));
        try {
            client.get(p + "bad key");
        } catch (IllegalArgumentException e) {
            System.out.println("failed: " + e.getMessage());
        }
        client.shutdown();
        Thread.sleep(Long.parseLong(args[3]) * 1000);
    }
}
