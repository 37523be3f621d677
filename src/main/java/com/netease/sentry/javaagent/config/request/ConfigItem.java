package com.netease.sentry.javaagent.config.request;

/**
 * One key with its value and md5; in check replies changed is "true" when the value differs from
 * the md5 the client sent.
 */
public class ConfigItem {

    private String namespace;

    private String key;

    private String value;

    private String md5;

    private String changed;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getChanged() {
        return changed;
    }

    public void setChanged(String changed) {
        this.changed = changed;
    }

    @Override
    public String toString() {
        return "namespace:" + namespace + ",key:" + key + ",value:" + value + ",md5:" + md5 + ",changed:" + changed;
    }
}
