/*
 * Stand-in for the NQS (queue) consumer client, which can't be had here. No NQS class is named in
 * the agent's code, so this class name and deliver(String, byte[]) were chosen here together with
 * NqsClientConsumerTransformer, which wraps deliver. start() runs a thread that takes the queue's
 * messages one by one and hands each to the listener through deliver, on that thread; a message
 * whose listener throws is dropped. close() stops the thread.
 */
package com.netease.nqs.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class Consumer {

    private final String queueName;
    private final MessageListener listener;
    private volatile boolean running;
    private Thread thread;

    public Consumer(String queueName, MessageListener listener) {
        this.queueName = queueName;
        this.listener = listener;
    }

    public void start() {
        running = true;
        thread = new Thread(this::poll, "nqs-consumer-" + queueName);
        thread.start();
    }

    private void poll() {
        BlockingQueue<byte[]> queue = Producer.queue(queueName);
        while (running) {
            byte[] body;
            try {
                body = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (body != null) {
                try {
                    deliver(queueName, body);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void deliver(String queueName, byte[] body) {
        listener.onMessage(body);
    }

    public void close() throws InterruptedException {
        running = false;
        thread.join();
    }
}
