package com.netease.sentry.javaagent.it.apps;

import com.netease.nqs.client.Consumer;
import com.netease.nqs.client.Producer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Through the NQS client stand-in, once the agent enabled "nqsBase": sends messages of 10, 200 and
 * 3000 bytes to queue it-q and a null one (which fails), and consumes them with a listener that
 * throws on the 200-byte message. Prints "consumed N bytes B". Arg: seconds to stay afterwards.
 */
public class NqsApp {
    public static void main(String[] args) throws Exception {
        Producer producer = new Producer();
        CountDownLatch latch = new CountDownLatch(3);
        AtomicInteger bytes = new AtomicInteger();
        Consumer consumer = new Consumer("it-q", body -> {
            bytes.addAndGet(body.length);
            latch.countDown();
            if (body.length == 200) {
                throw new IllegalStateException("listener refused 200 bytes");
            }
        });
        Class<?> collector = Class.forName("com.netease.sentry.javaagent.collector.plugin.nqs.NqsCollector");
        long end = System.currentTimeMillis() + 90000;
        while (!(Boolean) collector.getMethod("isEnabled").invoke(null) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        consumer.start();
        for (int size : new int[]{10, 200, 3000}) {
            producer.send("it-q", new byte[size]);
        }
        try {
            producer.send("it-q", null);
        } catch (NullPointerException e) {
            System.out.println("null message refused");
        }
        latch.await(30, TimeUnit.SECONDS);
        consumer.close();
        System.out.println("consumed " + (3 - latch.getCount()) + " bytes " + bytes);
        Thread.sleep(Long.parseLong(args[0]) * 1000);
    }
}
