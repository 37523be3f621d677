/*
 * Uses one Properties object throughout: the admin client sees only the bootstrap servers, then
 * serializer and deserializer keys are added before the producer and consumer are built from it.
 * The records are sent synchronously after the collector flag poll. The consumer then reads every
 * partition from the start until it has ten records or 30 s pass, and the printed totals come from
 * the records' serialized sizes.
 */
package com.netease.sentry.javaagent.it.apps;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

/**
 * Args: bootstrap servers, seconds to stay after. Creates topic it-a (2 partitions) and it-b (1),
 * waits until the agent enabled kafkaBase, sends ten records (key "k"+i, none for i=9, value of
 * 100*(i+1) bytes) one by one, even i to it-a partition i/2%2, odd i to it-b, reads them
 * all back and prints "consumed N bytes B".
 */
public class KafkaApp {
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        p.put("bootstrap.servers", args[0]);
        try (Admin admin = Admin.create(p)) {
            // all().get() blocks until both topics exist, so the sends below target existing
            // partitions.
            admin.createTopics(Arrays.asList(new NewTopic("it-a", 2, (short) 1), new NewTopic("it-b", 1, (short) 1))).all().get();
        }
        p.put("key.serializer", ByteArraySerializer.class.getName());
        p.put("value.serializer", ByteArraySerializer.class.getName());
        p.put("key.deserializer", ByteArrayDeserializer.class.getName());
        p.put("value.deserializer", ByteArrayDeserializer.class.getName());
        KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(p);
        // The consumer is given partitions directly with assign below, not through a group
        // subscription.
        KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(p);
        Class<?> collector = Class.forName("com.netease.sentry.javaagent.collector.plugin.kafka.KafkaCollector");
        long end = System.currentTimeMillis() + 90000;
        // Polls enabled every 200 ms for at most 90 s, and sends even if it never turns true.
        while (!(Boolean) collector.getMethod("enabled").invoke(null) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        for (int i = 0; i < 10; i++) {
            String topic = i % 2 == 0 ? "it-a" : "it-b";
            // i = 0, 4 and 8 go to it-a partition 0, i = 2 and 6 go to it-a partition 1, and every
            // odd i goes to it-b partition 0.
            int partition = i % 2 == 0 ? i / 2 % 2 : 0;
            // get() waits for each acknowledgement, so records go one at a time. Value sizes run
            // 100 to 1000, which is 5500 bytes in all.
            producer.send(new ProducerRecord<>(topic, partition, i == 9 ? null : ("k" + i).getBytes(), new byte[100 * (i + 1)])).get();
        }
        producer.close();
        TopicPartition[] all = {new TopicPartition("it-a", 0), new TopicPartition("it-a", 1), new TopicPartition("it-b", 0)};
        consumer.assign(Arrays.asList(all));
        // The seek is needed because every record was produced before the assignment, so reading
        // must start at offset 0.
        consumer.seekToBeginning(Arrays.asList(all));
        int n = 0;
        long bytes = 0;
        end = System.currentTimeMillis() + 30000;
        while (n < 10 && System.currentTimeMillis() < end) {
            for (ConsumerRecord<byte[], byte[]> r : consumer.poll(Duration.ofMillis(500))) {
                n++;
                // A null key reports size -1, which the max turns into 0. Nine two-byte keys plus
                // 5500 value bytes give "consumed 10 bytes 5518".
                bytes += Math.max(0, r.serializedKeySize()) + r.serializedValueSize();
            }
        }
        consumer.close();
        System.out.println("consumed " + n + " bytes " + bytes);
        Thread.sleep(Long.parseLong(args[1]) * 1000);
    }
}
