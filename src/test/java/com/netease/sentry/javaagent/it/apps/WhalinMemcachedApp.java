package com.netease.sentry.javaagent.it.apps;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

/**
 * Runs n rounds of set, get, getMulti (the key and a missing one), delete and a get of the
 * deleted key (a miss) through the whalin/schooner client against 127.0.0.1:port, then syncAll,
 * then stays up for the given seconds. Args: port n keyPrefix seconds.
 */
public class WhalinMemcachedApp {
    public static void main(String[] args) throws Exception {
        int n = Integer.parseInt(args[1]);
        String p = args[2];
        SockIOPool pool = SockIOPool.getInstance("it");
        pool.setServers(new String[] {"127.0.0.1:" + args[0]});
        pool.initialize();
        MemCachedClient client = new MemCachedClient("it");
        for (int i = 0; i < n; i++) {
            client.set(p + i, "v" + i);
            client.get(p + i);
            client.getMulti(new String[] {p + i, p + "missing"});
            client.delete(p + i);
            client.get(p + i);
        }
        client.syncAll();
        pool.shutDown();
        Thread.sleep(Long.parseLong(args[3]) * 1000);
    }
}
