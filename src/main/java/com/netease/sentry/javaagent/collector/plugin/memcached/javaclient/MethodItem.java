/*
 * Immutable record of one intercepted client method: the name it is registered under, whether it
 * takes the batch wrapper, and the action name used to register its timing resource.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached.javaclient;

public class MethodItem {
    private String methodName;
    private boolean isBatchCall;
    private String action;
    
    public MethodItem(String methodName, boolean isBatchCall, String action) {
        super();
        this.methodName = methodName;
        this.isBatchCall = isBatchCall;
        this.action = action;
    }
    public String getMethodName() {
        return methodName;
    }
    public boolean isBatchCall() {
        return isBatchCall;
    }
    public String getAction() {
        return action;
    }
    
}
