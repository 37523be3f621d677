/*
 * Static entry points called around each Redis command, feeding one collector instance named
 * "lettuceRedis". The static block registers four aggregators with that instance. The detail and
 * connection-status aggregators share LettuceHelper's id maps, so ids issued there index their
 * data. A call runs onStart to get its RedisStats, onThrowable on failure, and onFinally with the
 * System.nanoTime value taken at start.
 */
package com.netease.sentry.javaagent.collector.plugin.redis.lettuce;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.plugin.dt.ExceptionAggregator;
import com.netease.sentry.javaagent.collector.plugin.redis.RedisConnectStats;
import com.netease.sentry.javaagent.collector.plugin.redis.RedisConnectStatusAggregator;
import com.netease.sentry.javaagent.collector.plugin.redis.RedisDetailAggregator;
import com.netease.sentry.javaagent.collector.plugin.redis.RedisStats;

import java.util.logging.Logger;

public class LettuceRedisCollector extends Collector {
    private static Logger LOG = CollectorLogFactory.getLogger(LettuceRedisCollector.class);
    /**
     * instance is declared before the static block, so it already exists when the block adds
     * aggregators to it.
     */
    public static LettuceRedisCollector instance = new LettuceRedisCollector();

    public static RedisDetailAggregator redisDetailAggregator = new RedisDetailAggregator(LettuceHelper.CONNECTION_ID_MAP,
            LettuceHelper.REDIS_ACTION_MAP);

    public static ExceptionAggregator exceptionAggregator = new ExceptionAggregator();

    public static LettuceRedisInfoAggregator lettuceInfoAggregator = new LettuceRedisInfoAggregator();

    public static RedisConnectStatusAggregator redisConnectStatusAggregator = new RedisConnectStatusAggregator(LettuceHelper.CONNECTION_ID_MAP);

    static {
        instance.addModelAggregator(redisDetailAggregator);
        instance.addModelAggregator(exceptionAggregator);
        instance.addModelAggregator(lettuceInfoAggregator);
        instance.addModelAggregator(redisConnectStatusAggregator);
    }

    public static void onConnStatsChange(int connectionId, RedisConnectStats.ConnStatus status) {
        redisConnectStatusAggregator.onChange(connectionId, status);
    }

    public static RedisStats onStart(int actionId, int connectionId) {
        // A negative connection id, which failed host registration yields, means no stats object
        // and so no recording for that call.
        if (connectionId < 0) {
            return null;
        }
        return redisDetailAggregator.onStart(actionId, connectionId);
    }

    public static void onThrowable(Throwable t, RedisStats st) {
        redisDetailAggregator.onThrowable(t, st);
        // One failure is counted twice: in the per-pair error count and in the general exception
        // aggregator.
        exceptionAggregator.onThrowable(t);
    }

    public static void onFinally(long start, RedisStats st, boolean hit) {
        long end = System.nanoTime();
        // start must come from System.nanoTime, so the difference is elapsed nanoseconds.
        long used = end - start;
        redisDetailAggregator.onFinally(used, st, hit);
    }

    @Override
    public String getCollectorName() {
        return "lettuceRedis";
    }

    public static void setLettuceVersion(String s) {
        lettuceInfoAggregator.setLettuceVersion(s);
    }


}
