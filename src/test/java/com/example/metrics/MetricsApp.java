/*
 * main runs its phases in order: pool tasks, service calls, error reports and warm-up stats, a
 * wait for the metric collectors, the real stats, then the linger. Each pool has two threads named
 * after the pool and numbered from 1.
 */
package com.example.metrics;

import com.netease.sentry.javaagent.collector.plugin.user.IntKey2Value2Collector;
import com.netease.sentry.javaagent.collector.plugin.user.IntKeyValueCollector;
import com.netease.sentry.javaagent.collector.plugin.user.StatsTool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs 40 tasks on two pools (3 throwing), calls OrderService.price ten times (once throwing),
 * logs two errors, records metrics once the metric collectors are on (values are dropped before),
 * and lingers for the given seconds. Outside the agent's packages, so its methods can be timed.
 */
public class MetricsApp {

    public static class OrderService {
        public int price(int item) {
            // Among the items 0 to 9 that main passes, only 7 throws, so exactly one of the ten
            // calls fails.
            if (item == 7) {
                throw new IllegalStateException("no price for " + item);
            }
            return item * 10;
        }
    }

    static ThreadPoolExecutor pool(final String name) {
        final AtomicInteger n = new AtomicInteger();
        // A fixed two-thread pool with an unbounded queue; the factory numbers threads per pool,
        // giving names such as orders-pool-1 and orders-pool-2.
        return new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                r -> new Thread(r, name + "-" + n.incrementAndGet()));
    }

    public static void main(String[] args) throws Exception {
        ThreadPoolExecutor orders = pool("orders-pool");
        ThreadPoolExecutor mail = pool("mail-pool");
        CountDownLatch done = new CountDownLatch(40);
        for (int i = 0; i < 40; i++) {
            // Even tasks go to the orders pool and odd ones to the mail pool; 5, 11 and 17 are
            // odd, so all three throwing tasks run on the mail pool.
            final int task = i;
            (task % 2 == 0 ? orders : mail).execute(() -> {
                // Counted down before the throw, so the latch still reaches zero when a task fails
                // and await() returns.
                done.countDown();
                if (task == 5 || task == 11 || task == 17) {
                    throw new IllegalArgumentException("task " + task);
                }
            });
        }
        done.await();

        OrderService service = new OrderService();
        for (int i = 0; i < 10; i++) {
            try {
                service.price(i);
            } catch (IllegalStateException expected) {
                // the one failing call
            }
        }

        StatsTool.onError("com.example.Shop", "pay", "card declined", new IllegalArgumentException("declined"));
        StatsTool.onError("com.example.Shop", "pay", "no stock");
        // Recorded before the collectors are on, so these warm-up values are dropped.
        StatsTool.onIntegerKey1Value1Stats("warmup", 0);
        StatsTool.onIntegerKey2Value2Stats("warmup", "none", 0, 0, null);
        // Waits at most 90 s for both collectors; after that the stats below are recorded whether
        // or not they are on.
        long end = System.currentTimeMillis() + 90000;
        while (!(IntKeyValueCollector.instance.isEnable() && IntKey2Value2Collector.instance.isEnable())
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        StatsTool.onIntegerKey1Value1Stats("orders", 4);
        // The orders values are 4, -2 and 7, so one of them is negative.
        StatsTool.onIntegerKey1Value1Stats("orders", -2);
        StatsTool.onIntegerKey1Value1Stats("orders", 7);
        StatsTool.onIntegerKey2Value2Stats("latency", "api", 3, 5, "first");
        StatsTool.onIntegerKey2Value2Stats("latency", "api", 1, 1, "second");

        // args[0] gives the linger in seconds; without it the array access throws before the pools
        // are shut down.
        Thread.sleep(Long.parseLong(args[0]) * 1000);
        orders.shutdown();
        mail.shutdown();
        System.out.println("metrics app done");
    }
}
