package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Aggregates consumed messages by topic and producer, turning each harvested MessageStat2 into a
 * consumer row with bytes, count and delay.
 */
public class KafkaConsumerAggregator extends MultiPrimaryKeyAggregator<MessageStat2> {

  @Override
  protected int primaryKeyLength() {
    // Keys have two parts, topic at index 0 and producer at index 1, matching the order record
    // passes to getValue and constructItemRow reads back.
    return 2;
  }

  @Override
  protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, MessageStat2 stat) {
    stat = stat.harvest();
    // A null harvest yields null instead of a row.
    if (stat == null)
      return null;
    Map<String, Object> row = new HashMap<String, Object>(5);
    row.put("topic", primaryKey.get(0));
    row.put("producer", primaryKey.get(1));
    row.put("bytes", stat.bytes.get());
    row.put("count", stat.count.get());
    row.put("delay", stat.time.get());
    return row;
  }

  @Override
  protected Class<MessageStat2> getValueType() {
    return MessageStat2.class;
  }

  @Override
  public String getModelName() {
    return "consumer";
  }

  public void record(String topic, String producer, long size, long delayMs) {
    MessageStat2 stat = getValue(topic, producer);
    stat.record(size, delayMs);
  }

}
