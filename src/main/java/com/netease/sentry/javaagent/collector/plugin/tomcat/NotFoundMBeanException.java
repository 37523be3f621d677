/*
 * Checked exception that signals that an MBean name pattern matched no registered MBean.
 */
package com.netease.sentry.javaagent.collector.plugin.tomcat;

public class NotFoundMBeanException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotFoundMBeanException(String message) {
        super(message);
    }
}
