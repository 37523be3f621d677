package com.netease.sentry.javaagent.collector.plugin.nqs;

/**
 * Wraps the delivery method of the NQS consumer client, which hands one received message to the
 * application's listener: each call counts one message of body.length bytes on its queue, with
 * the handling time and any exception (model "consumer" of nqsBase).
 * Target (the NQS stand-in in stubs/ provides it): class com.netease.nqs.client.Consumer,
 * public void deliver(String queueName, byte[] body), called on the thread that runs the listener.
 */
public class NqsClientConsumerTransformer extends NqsClientProducerTransformer {

    public NqsClientConsumerTransformer() {
        super("com/netease/nqs/client/Consumer", "deliver", "onConsumeStart");
    }
}
