package com.netease.sentry.javaagent.config.request;

/**
 * One subscribed key of a check request with the md5 of the value held; md5 is "" while no value
 * has arrived yet.
 */
public class ConfigData {

    private String namespace;

    private String key;

    private String md5;

    public ConfigData() {
    }

    public ConfigData(String namespace, String key, String md5) {
        this.namespace = namespace;
        this.key = key;
        this.md5 = md5;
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

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public String toString() {
        return "namespace:" + namespace + ",key:" + key + ",md5:" + md5;
    }
}
