/*
 * Forwards info messages to a logger built by CollectorLogFactory when the class loads.
 */
package com.netease.sentry.javaagent.collector;

import java.util.logging.Logger;

public class AgentLog {
    private static Logger log = CollectorLogFactory.getLogger(AgentLog.class);

    public static void info(String message) {
        log.info(message);
    }
}
