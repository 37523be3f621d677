package com.netease.sentry.javaagent.collector.plugin.dt;

/**
 * Per-method entry: the name it is keyed by, its default call type, and the actions it is
 * reported as when called with a single key or with many.
 */
public class MethodItem {
    private String methodName;
    private ActionType defaultActionType;
    private String singleAction;
    private String batchAction;

    public MethodItem(String methodName, ActionType defaultActionType, String singleAction, String batchAction) {
        this.methodName = methodName;
        this.defaultActionType = defaultActionType;
        this.singleAction = singleAction;
        this.batchAction = batchAction;
    }

    public String getMethodName() {
        return methodName;
    }

    public ActionType getDefaultActionType() {
        return defaultActionType;
    }

    public String getSingleAction() {
        return singleAction;
    }

    public String getBatchAction() {
        return batchAction;
    }
}
