/*
 * Empty marker interface extended by both the named and the name-matching transformer types.
 */
package com.netease.sentry.javaagent.collector;

public interface SentryBytecodeTransformer {

}
