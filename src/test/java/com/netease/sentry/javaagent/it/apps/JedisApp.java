package com.netease.sentry.javaagent.it.apps;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Runs SET, GET, INCR, MGET and DEL n times through Jedis against 127.0.0.1:port, then GET on a
 * list key (a WRONGTYPE error), then stays up for the given seconds. Args: port n keyPrefix seconds.
 */
public class JedisApp {
    public static void main(String[] args) throws Exception {
        int n = Integer.parseInt(args[1]);
        String p = args[2];
        Jedis jedis = new Jedis("127.0.0.1", Integer.parseInt(args[0]));
        for (int i = 0; i < n; i++) {
            jedis.set(p + i, "v" + i);
            jedis.get(p + i);
            jedis.incr(p + "counter");
            jedis.mget(p + i, p + "missing");
            jedis.del(p + i);
        }
        jedis.lpush(p + "list", "a");
        try {
            jedis.get(p + "list");
        } catch (JedisDataException e) {
            System.out.println("failed: " + e.getMessage());
        }
        jedis.del(p + "list", p + "counter");
        jedis.close();
        Thread.sleep(Long.parseLong(args[3]) * 1000);
    }
}
