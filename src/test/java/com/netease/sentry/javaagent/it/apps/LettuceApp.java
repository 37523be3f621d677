package com.netease.sentry.javaagent.it.apps;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

/**
 * Runs SET, GET, INCR, MGET and DEL n times through Lettuce against 127.0.0.1:port, then GET on a
 * list key (a WRONGTYPE error), closes the connection and stays up for the given seconds.
 * Args: port n keyPrefix seconds.
 */
public class LettuceApp {
    public static void main(String[] args) throws Exception {
        int n = Integer.parseInt(args[1]);
        String p = args[2];
        RedisClient client = RedisClient.create("redis://127.0.0.1:" + args[0]);
        StatefulRedisConnection<String, String> connection = client.connect();
        RedisCommands<String, String> redis = connection.sync();
        for (int i = 0; i < n; i++) {
            redis.set(p + i, "v" + i);
            redis.get(p + i);
            redis.incr(p + "counter");
            redis.mget(p + i, p + "missing");
            redis.del(p + i);
        }
        redis.lpush(p + "list", "a");
        try {
            redis.get(p + "list");
        } catch (RedisCommandExecutionException e) {
            System.out.println("failed: " + e.getMessage());
        }
        redis.del(p + "list", p + "counter");
        connection.close();
        client.shutdown();
        Thread.sleep(Long.parseLong(args[3]) * 1000);
    }
}
