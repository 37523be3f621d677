/*
 * Turns a log record into one text line with a timestamp, level, thread, logger name and message,
 * ended by the platform line separator; when the record carries a throwable, its full stack trace
 * follows that line.
 */
package com.netease.sentry.javaagent.collector.config.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, thread, logger and message, then the stack trace if any.
 */
public class SimpleLoggerFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        // A new SimpleDateFormat is made for every record because that class is not thread-safe
        // and format may be called from several threads. The thread name is that of the thread
        // doing the formatting, not one stored in the record.
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())))
                .append(' ').append(record.getLevel().getName())
                .append(" [").append(Thread.currentThread().getName()).append("] ")
                .append(record.getLoggerName()).append(" - ")
                .append(formatMessage(record)).append(System.getProperty("line.separator"));
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            // printStackTrace writes its own line endings and the cause chain, so nothing is
            // appended after it.
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
