/*
 * Request body for fetching one config value. It names the asking client by sn, cluster id and
 * instance, and the wanted entry by namespace and key. It is a plain bean, filled either through
 * the full constructor or through the no-argument constructor and setters.
 */
package com.netease.sentry.javaagent.config.request;

/**
 * Asks for the current value of one key, with the same identity fields as ConfigCheckRequest.
 */
public class ConfigFetchRequest {

    private String sn;

    private int clusterId;

    private String instance;

    private String namespace;

    private String key;

    /**
     * Leaves the strings null and clusterId 0 until the setters fill them.
     */
    public ConfigFetchRequest() {
    }

    /**
     * Stores the arguments as given, with no checks; a null string stays null.
     */
    public ConfigFetchRequest(String sn, int clusterId, String instance, String namespace, String key) {
        this.sn = sn;
        this.clusterId = clusterId;
        this.instance = instance;
        this.namespace = namespace;
        this.key = key;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getClusterId() {
        return clusterId;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
