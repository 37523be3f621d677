/*
 * Stand-in for the NQS (queue) producer client, which can't be had here. No NQS class is named in
 * the agent's code, so this class name and send(String, byte[]) were chosen here together with
 * NqsClientProducerTransformer, which wraps send. Queues are kept in memory and shared by the
 * producers and consumers of one JVM.
 */
package com.netease.nqs.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

public class Producer {

    private static final ConcurrentMap<String, BlockingQueue<byte[]>> QUEUES = new ConcurrentHashMap<String, BlockingQueue<byte[]>>();

    static BlockingQueue<byte[]> queue(String queueName) {
        return QUEUES.computeIfAbsent(queueName, name -> new LinkedBlockingQueue<byte[]>());
    }

    public void send(String queueName, byte[] body) {
        queue(queueName).add(body);
    }
}
