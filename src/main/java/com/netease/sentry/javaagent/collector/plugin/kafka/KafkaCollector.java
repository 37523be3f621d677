/*
 * Static entry point that rewritten Kafka client code calls to record per-host, per-topic,
 * per-partition and producer-delay statistics. One KafkaCollector instance owns every aggregator
 * registered in the static block, and enabled() reports its switch so generated code can skip
 * work. Consumed records carrying producer headers feed two consumer aggregators, and optionally a
 * producer aggregator fetched per producer identity.
 */
package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.OppositeEndMonitorInfo;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * consumer部分由 {@link FetcherTransformer} 埋点
 * 
 */

public class KafkaCollector extends Collector {

  private static Map<String, String> idHostMap = new ConcurrentHashMap<>();

  private static KafkaAggregator agg = new KafkaAggregator();
  private static KafkaVersionAggregator version = new KafkaVersionAggregator();
  private static PartitionAggregator partition = new PartitionAggregator();
  private static TopicAggregator topic = new TopicAggregator();
  public static KafkaCollector kafkaCollector = new KafkaCollector();
  private static final KafkaConsumerAggregator CONSUMER_AGGREGATOR =
      new KafkaConsumerAggregator();

  private static final KafkaConsumer2Aggregator CONSUMER2_AGGREGATOR =
          new KafkaConsumer2Aggregator();

  static {
    // Static initializers run in textual order, so this block must stay below every aggregator
    // field it registers, or it would register null.
    kafkaCollector.addModelAggregator(agg);
    kafkaCollector.addModelAggregator(version);
    kafkaCollector.addModelAggregator(partition);
    kafkaCollector.addModelAggregator(topic);
    kafkaCollector.addModelAggregator(CONSUMER_AGGREGATOR);
    kafkaCollector.addModelAggregator(CONSUMER2_AGGREGATOR);
  }

  @Override
  public String getCollectorName() {
    return "kafkaBase";
  }

  public static boolean enabled() {
    return kafkaCollector.isEnable();
  }

  public static Destat onStart(String hostId) {
    log("onStart:%s, %s", hostId, KafkaHelper.getHost(hostId));
    return agg.onStart(KafkaHelper.getHost(hostId));
  }

  public static PartitionStat onPartition(String topic, String partition) {
    log("onPartition:t->%s, p->%s", topic, partition);
    // Partition stats are keyed as topic, underscore, partition, so topic orders and partition 3
    // share the key orders_3 whether the partition arrives as a String or an int.
    return KafkaCollector.partition.onStart(topic + '_' + partition);
  }

  public static PartitionStat onPartition(String topic, int partition) {
    log("onPartition:t->%s, p->%s", topic, partition);
    return KafkaCollector.partition.onStart(topic + '_' + partition);
  }

  public static TopicStat onTopic(String topicName) {
    log("onTopic:%s", topicName);
    return topic.onStart(topicName);
  }

  public static void setKafkaClientVersion(String clientVersion) {
    version.setClientVersion(clientVersion);
  }

  public static void addIdHost(String id, String host) {
    if (StringUtils.isBlank(id) || StringUtils.isBlank(host)) {
      return;
    }
    idHostMap.put(id, host);
  }

  /**
   * A no-op; callers still evaluate its arguments.
   */
  private static void log(Object msg, Object... args) {
  }

  public static void consumeRecord(String topic, String producer, long size, long produceTime) {
    if (!ConfigManager.isKafkaConsumerEnable()) {
      return;
    }
    // Records without a producer or a send time are ignored, which covers records whose headers
    // lacked these values.
    if (producer == null || produceTime == 0) {
      return;
    }
    // Delay is wall-clock milliseconds since the send time: sent at 1,000 and consumed at 1,250
    // gives 250, and a send time ahead of the local clock gives a negative delay.
    long delayMs = System.currentTimeMillis() - produceTime;
    CONSUMER_AGGREGATOR.record(topic, producer, size, delayMs);

    // The same sample is counted twice: per topic and producer, and per producer alone.
    CONSUMER2_AGGREGATOR.record(producer, size, delayMs);
  }

  public static void produceRecord(String topic, String app, String instance, int clusterId, int hostId,
      int monitorItemId, long size, long produceTime) {
    if (app == null || instance == null ||
        clusterId == 0 || hostId == 0 || monitorItemId == 0 ||
        produceTime == 0) {
      return;
    }
    long delayMs = System.currentTimeMillis() - produceTime;
    OppositeEndMonitorInfo info = new OppositeEndMonitorInfo(app, clusterId, instance, hostId, monitorItemId);
    // The producer aggregator is fetched by the identity built from the header values together
    // with the aggregator class.
    KafkaProducerAggregator producerAggregator =
        (KafkaProducerAggregator) kafkaCollector.getOppoModelAggregator(info, KafkaProducerAggregator.class);
    producerAggregator.record(topic, size, delayMs);
  }

}
