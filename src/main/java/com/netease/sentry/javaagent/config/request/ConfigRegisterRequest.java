/*
 * Holds the sn, cluster id and instance that identify an agent registration, without the
 * ConfigData list that ConfigCheckRequest carries.
 */
package com.netease.sentry.javaagent.config.request;

public class ConfigRegisterRequest {

    private String sn;
    private int clusterId;
    private String instance;

    /**
     * Leaves sn and instance null and clusterId 0 until the setters are called.
     */
    public ConfigRegisterRequest() {
    }

    public ConfigRegisterRequest(String sn, int clusterId, String instance) {
        this.sn = sn;
        this.clusterId = clusterId;
        this.instance = instance;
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

}
