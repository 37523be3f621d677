/*
 * Callback that receives each message as one string through onMessage.
 */
package com.netease.sentry.javaagent.config;

public interface ConfigListener {

    void onMessage(String message);
}
