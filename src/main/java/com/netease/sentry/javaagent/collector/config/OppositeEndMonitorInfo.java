/*
 * An immutable value describing the monitored program at the far end of a call, usable as a map
 * key. Equality and hash cover all five fields, and a null app or instance equals only another
 * null.
 */
package com.netease.sentry.javaagent.collector.config;

/**
 * The monitored program at the other end of a call (application, cluster, instance, host and the
 * monitor item its data belongs to). Rows recorded here on its behalf are reported under it.
 */
public class OppositeEndMonitorInfo {
    private final String app;
    private final int clusterId;
    private final String instance;
    private final int hostId;
    private final int monitorItemId;

    public OppositeEndMonitorInfo(String app, int clusterId, String instance, int hostId, int monitorItemId) {
        this.app = app;
        this.clusterId = clusterId;
        this.instance = instance;
        this.hostId = hostId;
        this.monitorItemId = monitorItemId;
    }

    public String getApp() {
        return app;
    }

    public int getClusterId() {
        return clusterId;
    }

    public String getInstance() {
        return instance;
    }

    public int getHostId() {
        return hostId;
    }

    public int getMonitorItemId() {
        return monitorItemId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OppositeEndMonitorInfo)) {
            return false;
        }
        OppositeEndMonitorInfo that = (OppositeEndMonitorInfo) o;
        // The three ints are compared first, so the string comparisons run only when all the
        // numbers agree.
        return clusterId == that.clusterId && hostId == that.hostId && monitorItemId == that.monitorItemId
                && (app == null ? that.app == null : app.equals(that.app))
                && (instance == null ? that.instance == null : instance.equals(that.instance));
    }

    @Override
    public int hashCode() {
        // A 31-multiplier hash over the same fields that equals compares, taken in the order app,
        // clusterId, instance, hostId, monitorItemId, so equal objects hash alike.
        int h = app == null ? 0 : app.hashCode();
        h = 31 * h + clusterId;
        h = 31 * h + (instance == null ? 0 : instance.hashCode());
        h = 31 * h + hostId;
        return 31 * h + monitorItemId;
    }

    @Override
    public String toString() {
        // A null app or instance prints as "null". App "shop", instance "shop-1", cluster 3, host
        // 7 and item 12 give "shop/shop-1@3/7#12".
        return app + "/" + instance + "@" + clusterId + "/" + hostId + "#" + monitorItemId;
    }
}
