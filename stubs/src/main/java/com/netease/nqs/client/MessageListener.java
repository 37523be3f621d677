/*
 * Stand-in for the NQS consumer client's message listener, which can't be had here; the name was
 * chosen here with Consumer, which calls it once per message on the consumer's thread.
 */
package com.netease.nqs.client;

public interface MessageListener {

    void onMessage(byte[] body);
}
