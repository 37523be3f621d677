/*
 * An unchecked exception that carries only a message and no cause.
 */
package com.netease.sentry.javaagent.collector.exception;

public class CollectorRuntimeException extends RuntimeException {

    public CollectorRuntimeException(String message) {
        super(message);
    }
}
