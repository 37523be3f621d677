/*
 * A java.util.logging handler that prints each record it accepts, turned into text by the
 * formatter it was built with, to System.out; print adds no line ending, so the formatter supplies
 * it.
 */
package com.netease.sentry.javaagent.collector.config.log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Writes formatted records to standard output.
 */
public class PlainConsoleHandler extends Handler {

    public PlainConsoleHandler(Formatter formatter) {
        setFormatter(formatter);
    }

    @Override
    public void publish(LogRecord record) {
        // isLoggable applies this handler's level and filter, so records below them are not
        // printed.
        if (isLoggable(record)) {
            System.out.print(getFormatter().format(record));
        }
    }

    @Override
    public void flush() {
        System.out.flush();
    }

    @Override
    public void close() {
        // Closing only flushes and leaves System.out open, so records published after close are
        // still printed.
        flush();
    }
}
