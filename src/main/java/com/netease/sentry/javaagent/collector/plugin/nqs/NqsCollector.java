/*
 * Keeps one shared collector named "nqsBase" that feeds three aggregators: per-queue producer
 * stats, per-queue consumer stats, and a client-version info row. Instrumented code calls
 * onProductStart or onConsumeStart to get the NqsStats object for a queue, then records into it.
 * setNqsClientVersion fills the info row.
 */
package com.netease.sentry.javaagent.collector.plugin.nqs;

import com.netease.sentry.javaagent.collector.api.Collector;

public class NqsCollector extends Collector {

    private static ProducerAggregator producerAggregator = new ProducerAggregator();
    private static ConsumerAggregator consumerAggregator = new ConsumerAggregator();
    private static NqsInfoAggregator nqsInfoAggregator = new NqsInfoAggregator();
    /**
     * Declared after the three aggregators because static initializers run in textual order, so
     * they already exist when the static block registers them.
     */
    public static NqsCollector nqsCollector = new NqsCollector();

    static {
        nqsCollector.addModelAggregator(producerAggregator);
        nqsCollector.addModelAggregator(consumerAggregator);
        nqsCollector.addModelAggregator(nqsInfoAggregator);
    }

    @Override
    public String getCollectorName() {
        return "nqsBase";
    }

    public static boolean isEnabled() {
        return nqsCollector.isEnable();
    }
    public static NqsStats onProductStart(String queueName) {
        return producerAggregator.onStart(queueName);
    }

    public static NqsStats onConsumeStart(String queueName) {
        return consumerAggregator.onStart(queueName);
    }

    public static void setNqsClientVersion(String nqsClientVersion) {
        nqsInfoAggregator.setNqsClientVersion(nqsClientVersion);
    }
}
