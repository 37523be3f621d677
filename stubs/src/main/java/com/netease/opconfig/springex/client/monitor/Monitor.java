/*
 * Stand-in for the opconfig client's Monitor class, which can't be had here, written only from
 * what the agent's OpConfigTransformer and OpClientCollector touch: the sixteen methods it hooks,
 * each declared here with parameters that the hook forwards as they are. The opconfig client
 * reports its own state through these calls; the agent's hook, put at the start of each method,
 * records the arguments, so the methods themselves have nothing more to do.
 */
package com.netease.opconfig.springex.client.monitor;

import java.util.List;
import java.util.Set;

public class Monitor {

    /** A failed call of the client; type is "masterServer" or "configServer". */
    public static void addFailInvoke(int sn, String address, String hostname, String type, String exceptionMsg) {
    }

    public static void setClientBaseInfo(String sn, String appName, String clusterName, String env) {
    }

    public static void setAppStartException(String startExceptionMsg) {
    }

    public static void setSpringConfigStartWithLocal(boolean local) {
    }

    public static void setDynamicConfigStartWithLocal(boolean local) {
    }

    public static void setAllMasterAddress(Set<String> addressSet) {
    }

    public static void setAllConfigAddress(Set<String> addressSet) {
    }

    public static void updateFieldOccurError(String exceptionMsg) {
    }

    public static void configItemTypeNotMatch(String key, String localType, String configType) {
    }

    public static void triggerValueUpdateCountIncrement() {
    }

    public static void notifyInvokeOccurError(String message) {
    }

    public static void keysUpdate(List<String> keys) {
    }

    public static void incrementInvokeMaster() {
    }

    public static void incrementInvokeMasterError() {
    }

    public static void incrementInvokeConfigServer() {
    }

    public static void incrementInvokeConfigServerError() {
    }
}
