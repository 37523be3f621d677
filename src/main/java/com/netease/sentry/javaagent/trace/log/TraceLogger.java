/*
 * Wraps a FileAppender for trace output and counts the lines it accepts; the constructor rejects a
 * blank path and starts the appender, which sets size and queue defaults.
 */
package com.netease.sentry.javaagent.trace.log;

import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.concurrent.atomic.AtomicLong;

public class TraceLogger {

    FileAppender fileAppender = null;
    volatile boolean inited = false;
    /**
     * Counts only lines the queue accepted; dropped lines are not counted.
     */
    AtomicLong logCount = new AtomicLong(0);

    public TraceLogger(String logFile,String privilegefolderName) {
        if (StringUtils.isBlank(logFile)) {
            throw new IllegalArgumentException("trace log dir can not blank.");
        }
        fileAppender = new FileAppender(logFile, FileAppender.DEFAULT_MAX_FILE_SIZE,privilegefolderName);
        // Set only after the appender is built, so info() before this point is a no-op.
        inited = true;
    }



    public AtomicLong getLogCount() {
        return logCount;
    }

    public void info(String info) {
        if (!inited) {
            return;
        }
        if (fileAppender.info(info)) {
            logCount.incrementAndGet();
        }
    }


    public void close() {
        fileAppender.close();
    }

    public int queueCapacity() {
        if (null == fileAppender) {
            return 0;
        }
        return fileAppender.queueCapacity();
    }

    public int queueCurrentSize() {
        if (null == fileAppender) {
            return 0;
        }
        return fileAppender.queueCurrentSize();
    }

    public int state() {
        if (null == fileAppender) {
            return 0;
        }
        return fileAppender.state();
    }

}
